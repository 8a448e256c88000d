/*
 * Ends a group editor screen: ThemeHelper.applyTheme runs on the activity first, then the activity
 * finishes.
 */
package com.jaltevik;

import android.app.Activity;

/**
 * Closing of the group editors.
 */
public class ActivityHelper {

    /** Puts the soft keyboard away (as ThemeHelper.applyTheme does) and finishes the activity. */
    public static void close(Activity activity) {
        ThemeHelper.applyTheme(activity);
        activity.finish();
    }
}
