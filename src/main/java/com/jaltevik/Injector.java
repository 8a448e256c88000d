/*
 * Builds the preferences and a ClickTracker over them on each get, then assigns both into the push
 * module's public fields. get keeps only the application context. Each get makes a new tracker, so
 * objects injected from separate get calls don't share one.
 */
package com.jaltevik;

import android.content.Context;
import android.content.SharedPreferences;

import pl.zenteno.android.smartpush.SmartNotificationActionActivity;
import pl.zenteno.android.smartpush.SmartPush;

/**
 * Hands the push module's classes their preferences and click tracker.
 */
public class Injector {
    private final SharedPreferences prefs;
    private final ClickTracker clickTracker;

    private Injector(Context context) {
        prefs = PrefUtils.prefs(context);
        clickTracker = new ClickTracker(prefs);
    }

    public static Injector get(Context context) {
        return new Injector(context.getApplicationContext());
    }

    public void injectSmartPush(SmartPush smartPush) {
        smartPush.prefs = prefs;
        smartPush.clickStore = clickTracker;
    }

    public void injectNotificationActivity(SmartNotificationActionActivity activity) {
        activity.clickStore = clickTracker;
    }
}
