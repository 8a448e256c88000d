/*
 * Keeps a row of tab views in step with a ViewPager. setCustomTabView and setDistributeEvenly must
 * be called before setViewPager, because populateTabStrip reads the layout id, the text view id
 * and the width mode while it inflates one tab per adapter page. After that the pager's callbacks
 * go through pageListener. It moves the strip's indicator, scrolls the bar and marks the selected
 * tab, then forwards each callback to pageChangeListener. scrollState, updated by the pager, tells
 * onPageSelected whether a scroll is already moving the indicator.
 */
package com.jaltevik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's tab bar: one tab view for each page of a ViewPager, showing the adapter's page
 * title, in a SlidingTabStrip that draws the indicator under the selected tab. A tap on a tab
 * opens its page; page changes move the indicator and are passed on to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** The indicator colour of each tab. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public final SlidingTabStrip tabStrip;
    public final PageListener pageListener = new PageListener();
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;
    public int tabViewLayoutId;
    public int tabViewTextViewId;
    public boolean distributeEvenly;
    /**
     * The last scroll state the pager reported. It starts idle, so a selection made before any
     * scroll moves the indicator at once.
     */
    public int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // the strip fills the bar's width, so evenly distributed tabs span all of it
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Whether the tabs share the bar's width equally instead of taking their own widths. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** The layout of one tab and the id of the TextView in it that shows the page title. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Builds the tabs from the pager's adapter, which must be set before. */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are dropped and the old pager is unhooked first. A pager swap therefore
        // neither duplicates tabs nor leaves the previous pager driving this bar.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    public final void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against tabStrip without attaching gives the tab the layout params made by
            // the strip, and the cast below relies on them. The view is added at the end of the
            // loop.
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = tabView.findViewById(tabViewTextViewId);
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight one makes the tabs split the bar equally. For example,
                // three tabs on a 900-pixel bar get 300 pixels each.
                lp.width = 0;
                lp.weight = 1;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabView.setSelected(i == current);
            tabStrip.addView(tabView);
        }
        // The indicator starts under the current page with no offset, matching the selected flag
        // set in the loop.
        tabStrip.setSelectedPosition(current, 0f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current page's tab to the bar's left edge once the bar is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /** Scrolls the bar so that the tab, moved on by the given part of its width, is at its left edge. */
    public final void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab at left 200 that is 100 wide, with offset 0.4, scrolls the bar to x
            // 240. This way the bar follows the indicator while the pager is dragged.
            scrollTo(selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth()), 0);
        }
    }

    public class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A position with no tab leaves the bar alone but is still forwarded to the listener.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.setSelectedPosition(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setSelectedPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // The selected flag is reset on every tab, so at most one tab, the new page's, shows
            // as selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state is stored before it is forwarded, so onPageSelected can tell a settled
            // selection from one that arrives during a scroll.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
