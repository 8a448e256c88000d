/*
 * Static helpers that write messages at info or debug level and exceptions at error level, all
 * under one log tag.
 */
package com.jaltevik;

import android.util.Log;

/**
 * Breadcrumbs and caught exceptions, written to the Android log.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * With no message given, the exception's own string form becomes the log text.
     */
    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e, String msg) {
        Log.e(TAG, msg, e);
    }
}
