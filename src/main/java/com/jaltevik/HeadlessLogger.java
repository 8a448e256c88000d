/*
 * Static logging helpers that write under one fixed tag. Info and debug messages are written only
 * when Log.isLoggable enables that level for the tag; warnings and errors are written
 * unconditionally.
 */
package com.jaltevik;

import android.util.Log;

public class HeadlessLogger {
    public static void warning(String message) {
        Log.w("FIAM.Headless", message);
    }

    public static void info(String message) {
        if (Log.isLoggable("FIAM.Headless", Log.INFO)) {
            Log.i("FIAM.Headless", message);
        }
    }

    public static void debug(String message) {
        if (Log.isLoggable("FIAM.Headless", Log.DEBUG)) {
            Log.d("FIAM.Headless", message);
        }
    }

    public static void error(String message) {
        Log.e("FIAM.Headless", message);
    }
}
