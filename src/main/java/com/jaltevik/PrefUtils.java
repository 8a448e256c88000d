/*
 * Keeps the push module's values in a private SharedPreferences file named smartpush, where
 * getDeviceId creates a UUID the first time it is asked.
 */
package com.jaltevik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The push module's preferences, and the device id it reports.
 */
public class PrefUtils {
    private static final String DEVICE_ID = "device_id";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("smartpush", Context.MODE_PRIVATE);
    }

    public static Long getLong(SharedPreferences prefs, String key, Long defaultValue) {
        // defaultValue must not be null, because it is unboxed for getLong.
        return prefs.getLong(key, defaultValue);
    }

    /**
     * A random id made on first use and kept.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }
}
