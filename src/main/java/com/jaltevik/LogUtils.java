/*
 * Prefixes push-module tags and writes to Logcat. info and error always log, while debug first
 * checks a flag that setDebugEnabled changes.
 */
package com.jaltevik;

import android.util.Log;

/**
 * The push module's log: debug messages only while debugging is configured.
 */
public class LogUtils {
    /**
     * Volatile, so a change made on one thread is seen by loggers on other threads.
     */
    private static volatile boolean debugEnabled = false;

    public static String tag(String name) {
        return "SmartPush." + name;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
