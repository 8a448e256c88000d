/*
 * Builds the lines tab as a custom layout: a main list of lines backed by BusLineAdapter, plus a
 * pop-up panel of line-name groups laid out six per row. Tapping a line opens BusDetailsActivity
 * with its list position as "busIdx". The floating button fills the panel with a new
 * AllLinesAdapter and shows it. Tapping a group or the translucent overlay hides the panel and
 * detaches its adapter, so the panel only has an adapter while shown. Group taps clear the line
 * filter, scroll the main list to the group's first line and switch MainActivity to tab 2. A
 * preference decides whether the search field takes digits only on that tab.
 */
package com.jaltevik.buslist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jaltevik.BusLineAdapter;
import com.jaltevik.R;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.ThemeHelper;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class NewBusList extends RelativeLayout {
    public ListView listView;
    public Context ctx;
    public ListView lvAll;
    public LinearLayout llAllLinesView;
    public View viewPrzezroczyste;
    public BusLineAdapter adapter;
    public FloatingActionButton fabAll;
    /** The line filter setting: the lines tab's search takes line numbers. */
    public boolean numericFilter;

    /**
     * ctx must be stored before init runs, because init inflates the layout and loads animations
     * through it.
     */
    public NewBusList(Context context) {
        super(context);
        ctx = context;
        init();
    }


    public NewBusList(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    /**
     * Returns true only when the panel was visible and has now been hidden, so a caller can tell
     * whether the call did anything.
     */
    public boolean hideAllIfShown() {
        if (llAllLinesView.getVisibility() == VISIBLE) {
            // The adapter is detached on every hide, and each show builds a new one from the
            // current model data.
            lvAll.setAdapter(null);
            hideAllPanel();
            fabAll.onPanelHidden();
            return true;
        }
        return false;
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void clearLineFilter() {
        JaltevikApp.getCityModel().setLineFilter("");
    }

    /**
     * Does nothing when MainActivity has no instance. The selection is posted to the list's queue
     * so it runs after pending layout, and then the tab switches.
     */
    public void collapseAndScrollTo(final int idx) {
        MainActivity main = MainActivity.getInstance();
        if (main != null) {
            JaltevikApp.logMessage("BusList collapseAndScrollTo " + idx);
            listView.post(new Runnable() {@Override
            public void run() {
                listView.setSelection(idx);
                main.switchToTab(2);
            }});
        }
    }
    /**
     * The details screen is started whatever the state of MainActivity; only the scroll and tab
     * switch need its instance.
     */
    public void expandAndScrollTo(final int idx) {
        final Intent i = new Intent(ctx,BusDetailsActivity.class);
        i.putExtra("busIdx", idx);
        ctx.startActivity(i);

        MainActivity main = MainActivity.getInstance();
        if (main != null) {
            JaltevikApp.logMessage("BusList expandAndScrollTo " + idx);
            listView.post(new Runnable() {@Override
            public void run() {
                listView.setSelection(idx);
                main.switchToTab(2);
            }});
        }
    }

    public void expandAndScrollToLine(String numerlinii) {
        JaltevikApp.logMessage("BusList expandAndScrollToLinia " + numerlinii);
        // A negative index from the lookup means no match, and nothing happens; unlike the pattern
        // variant, the current line filter is left as it is.
        int idx  = SettingsLauncher.findIndexByLine(numerlinii);
        if (idx >= 0) {
            expandAndScrollTo(idx);
        }
    }

    public void expandAndScrollToPattern(int patternId) {
        JaltevikApp.logMessage("BusList expandAndScrollToPatWID " + patternId);
        // The line filter is cleared before the index lookup.
        JaltevikApp.getCityModel().setLineFilter("");
        int idx = SettingsLauncher.findIndexByPattern(patternId);
        if (idx >=0 ) {
            expandAndScrollTo(idx);
        }
    }

    public final void hideAllPanel() {
        // The panel is set to GONE before the hide animations are attached; the overlay keeps its
        // visibility and only gets its animation.
        llAllLinesView.setVisibility(GONE);
        llAllLinesView.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.busall_anim_hide));
        viewPrzezroczyste.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.busall_anim_hide_tansparency));
        llAllLinesView.animate();
        viewPrzezroczyste.animate();
    }

    public final void init() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, with the non-dark variant when appInverted is
        // true.
        inflater.inflate(MainActivity.appInverted ? R.layout.buslist : R.layout.buslist_dark, this);
        listView = (ListView) findViewById(R.id.buslist_list);
        lvAll = (ListView) findViewById(R.id.buslist_lv_all);
        llAllLinesView = (LinearLayout) findViewById(R.id.buslist_ll_fast_all);
        viewPrzezroczyste = findViewById(R.id.buslist_v_transparent);
        // Makes the overlay behind the panel partly see-through.
        viewPrzezroczyste.setAlpha(0.6f);
        adapter = new BusLineAdapter(ctx);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });

        // During init MainActivity may not be ready yet, in which case only numericFilter is
        // stored and the search field is left unchanged.
        setFilterType(PreferenceManager.getDefaultSharedPreferences(ctx));
        fabAll = (FloatingActionButton) findViewById(R.id.buslist_iv_all);
        fabAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new adapter is built for each opening, so the groups reflect the model at that
                // moment.
                lvAll.setAdapter(new AllLinesAdapter());
                showAllPanel();
                fabAll.onPanelShown();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent i1 = new Intent(ctx,BusDetailsActivity.class);
                // The row position is passed as "busIdx", and BusDetailsActivity uses it directly
                // as an index into the model's line lists.
                i1.putExtra("busIdx", position);
                ctx.startActivity(i1);
                // Any exception from the ad call, including a failed cast when ctx is not a
                // MainActivity, is swallowed, so opening the details screen never depends on it.
                try {
                    ((MainActivity)ctx).showInterstitialAdDelayed(500L);
                } catch (Exception e) {}
            }
        });
        // Tapping the overlay closes the panel with the same steps as hideAllIfShown.
        viewPrzezroczyste.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lvAll.setAdapter(null);
                hideAllPanel();
                fabAll.onPanelHidden();
            }
        });
    }

    public final void showAllPanel() {
        ThemeHelper.applyTheme(getContext());
        llAllLinesView.setVisibility(VISIBLE);
        llAllLinesView.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.busall_anim_show));
        viewPrzezroczyste.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.busall_anim_show_tansparency));
        llAllLinesView.animate();
        viewPrzezroczyste.animate();
    }

    public void setFilterType(SharedPreferences prefs) {
       // Defaults to false, meaning text input, when the preference is unset.
       numericFilter = prefs.getBoolean(ctx.getString(R.string.prefs_linefilter_numeric), false);
       MainActivity main = MainActivity.getInstance();
       // Pager item 2 is treated as the lines tab, the same index that collapseAndScrollTo
       // switches to.
       if (main != null && main.searchView != null && main.pager != null) {
           applyFilterType(main.searchView, main.pager.getCurrentItem() == 2);
       }
    }

    /** The search field takes digits only on the lines tab when the line filter is numeric. */
    public void applyFilterType(SearchView search, boolean linesTab) {
        search.setInputType(linesTab && numericFilter ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }

    /**
     * One panel cell: the shared line name and the index in the full line list of the first line
     * in its run.
     */
    public class LetterGroup {
        public int position;
        public String name;

        public LetterGroup(String name, int position) {
            this.name = name;
            this.position = position;
        }
    }

    public class AllItemHolder {
        public TextView textViews[] = new TextView[6];

        public AllItemHolder(TextView... tvs) {
            // Keeps exactly the first six views; a call with fewer than six throws.
            for (int i = 0; i < 6; ++i) {
                textViews[i] = tvs[i];
            }
        }

    }

    public class AllLinesAdapter extends BaseAdapter {
        public List<LetterGroup> groups;
        public int pageCount = 0;

        public AllLinesAdapter() {
            super();
            // Holds the total line count only while groups are built, then is reused for the row
            // count.
            pageCount = JaltevikApp.getCityModel().getLineTotal();
            groups = new ArrayList<>();
            String lastGroupLetter = "";
            for (int i = 0; i < pageCount; ++i) {
                String name = JaltevikApp.getCityModel().getAllLineName(i);
                // A new group starts whenever a name differs from the one before it, so only runs
                // of the same name merge. For example, names A, A, B, A give groups A@0, B@2 and
                // A@3.
                if (!lastGroupLetter.equals(name)) {
                    lastGroupLetter = name;
                    groups.add(new LetterGroup(name, i));
                }
            }
            // six groups per row
            pageCount = groups.size();
            // Rows are the group count divided by six and rounded up, with at least one row. For
            // example, 13 groups give 2 + 1 = 3 rows, 6 give 1, and 0 give 1 row with every cell
            // hidden.
            if (pageCount < 6) pageCount = 1;
            else
                pageCount = (pageCount / 6) + (pageCount % 6 !=0 ? 1 : 0);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AllItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(MainActivity.appInverted ? R.layout.buslist_all_item : R.layout.buslist_all_item_dark, parent, false);
                holder = new AllItemHolder((TextView) convertView.findViewById(R.id.blai_tv_1), (TextView) convertView.findViewById(R.id.blai_tv_2),
                        (TextView) convertView.findViewById(R.id.blai_tv_3), (TextView) convertView.findViewById(R.id.blai_tv_4),
                        (TextView) convertView.findViewById(R.id.blai_tv_5), (TextView) convertView.findViewById(R.id.blai_tv_6));
                convertView.setTag(holder);
            } else {
                holder = (AllItemHolder) convertView.getTag();
            }
            // All cells are hidden first because a recycled row may still show cells from another
            // position and the last row may be partial.
            for (int i = 0; i < 6; ++i) {
                holder.textViews[i].setVisibility(View.INVISIBLE);
            }
            int x = 0;
            // Row r shows groups 6r to 6r+5, stopping early at the end of the list.
            for (int i = position * 6; (i < groups.size()) && (x < 6); ++i, ++x) {
                final LetterGroup letterGroup = groups.get(i);
                holder.textViews[x].setVisibility(View.VISIBLE);
                holder.textViews[x].setText(letterGroup.name);
                holder.textViews[x].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideAllPanel();
                        lvAll.setAdapter(null);
                        fabAll.onPanelHidden();
                        // The filter is cleared before scrolling because letterGroup.position is
                        // an index into the full line list.
                        clearLineFilter();
                        collapseAndScrollTo(letterGroup.position);
                    }
                });
            }
            return convertView;
        }
    }
}
