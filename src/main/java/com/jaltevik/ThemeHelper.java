/*
 * Screen-lifecycle helpers: applyTheme walks a context's wrappers down to its activity and hides
 * the soft keyboard there, while the track methods turn screens shown and choices made into
 * analytics events. Every event goes through the one bridge got from the application context, and
 * the TrackingEvent's enum name serves as the event name or as the screen_name parameter.
 * trackView and trackScreen both log screen_view: one keyed by the activity's class, the other by
 * the event and a label.
 */
package com.jaltevik;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.utils.TrackingEvent;

import pl.obsalix.msb.analytics.AnalyticsServicesBridge;

/**
 * What the screens do as they open, change or close: the soft keyboard is put away, and the
 * analytics hear of screens and choices.
 */
public class ThemeHelper {

    /**
     * Called after setContentView, after a choice, as a panel opens and before finish(): hides
     * the soft keyboard of the activity behind ctx. A context with no activity behind it (the
     * application's) has no keyboard to hide.
     */
    public static void applyTheme(Context ctx) {
        // Each step goes one wrapper deeper; an Activity is itself a ContextWrapper, so the second
        // test stops the loop there rather than unwrapping past it.
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (!(ctx instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) ctx;
        View focus = activity.getCurrentFocus();
        // With nothing focused, the window's decor view is passed instead, so hideKeyboard always
        // gets a view.
        UtilsCommon.hideKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void trackEvent(Context ctx, TrackingEvent event) {
        // Null parameters: the event is logged by its name alone.
        analytics(ctx).logEvent(event.name(), null);
    }

    public static void trackEventWithLabel(Context ctx, TrackingEvent event, String label) {
        Bundle params = new Bundle();
        params.putString("label", label);
        analytics(ctx).logEvent(event.name(), params);
    }

    /**
     * A screen shown, by its activity's class.
     */
    public static void trackView(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_class", activity.getClass().getSimpleName());
        analytics(activity).logEvent("screen_view", params);
    }

    /**
     * A screen shown, by its event name, with a label (the main screen passes the city's name).
     */
    public static void trackScreen(Context ctx, TrackingEvent event, String label) {
        Bundle params = new Bundle();
        params.putString("screen_name", event.name());
        params.putString("label", label);
        analytics(ctx).logEvent("screen_view", params);
    }

    private static AnalyticsServicesBridge analytics(Context ctx) {
        // getInstance is always handed the application context, whatever kind of context the
        // caller passed.
        return AnalyticsServicesBridge.Companion.getInstance(ctx.getApplicationContext());
    }
}
