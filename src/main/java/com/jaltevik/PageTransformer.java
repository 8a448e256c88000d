/*
 * Fades ViewPager pages according to their offset from the centre.
 */
package com.jaltevik;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's page change: a page fades out as it slides away and fades in as it slides in.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the page in view, -1 and 1 for the pages just beside it
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
