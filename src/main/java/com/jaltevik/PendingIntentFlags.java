/*
 * Adds FLAG_IMMUTABLE to the caller's flags on API 23 and above, so FLAG_UPDATE_CURRENT becomes
 * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Below API 23 the flags come back unchanged.
 */
package com.jaltevik;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Flags of the app's PendingIntents. Android 12 refuses a PendingIntent that says neither
 * mutable nor immutable; FLAG_IMMUTABLE exists from API 23 on, so it is added there.
 */
public class PendingIntentFlags {

    public static int withImmutable(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
