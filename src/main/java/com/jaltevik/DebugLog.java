package com.jaltevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logging by tag, the network check the screens make before a download, and the starts of the
 * background tasks.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * level is the first letter of Android's log levels ("e", "w", "i", "d", "v").
     */
    public static void log(String level, String tag, String msg) {
        switch (level) {
            case "e": Log.e(tag, msg); break;
            case "w": Log.w(tag, msg); break;
            case "d": Log.d(tag, msg); break;
            case "v": Log.v(tag, msg); break;
            default: Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Starts the TR1 import of the city's zip. */
    public static void runConfigLoad(AppFlags task) {
        task.execute();
    }
}
