/*
 * Gathers thin static helpers: log calls routed by level to android.util.Log, a connectivity
 * check, one launcher per background task, and fixed feature switches. The launchers only call
 * execute, so the usual AsyncTask rules apply. They are called on the main thread, and each task
 * object runs once, because a second execute throws IllegalStateException. The tasks run one after
 * another on AsyncTask's serial executor.
 */
package com.jaltevik;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
        // Any other string, an upper-case letter included, logs at info; a null level throws
        // NullPointerException, as a switch on a String does.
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
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Starts the TR1 import of the city's zip. */
    public static void runConfigLoad(AppFlags task) {
        task.execute();
    }

    /** Starts the TR1 load of the chosen city (MainActivity's LoadTracksTask). */
    public static void runTr1Load(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }

    /** Starts the TR2 load of the named .tr2 file (MainActivity's LoadDbTask). */
    public static void runTr2Load(AsyncTask<String, ?, ?> task, String fileName) {
        task.execute(fileName);
    }

    /** Starts a city download (FileDownloadTask with its DownloadRequest). */
    public static void runDownload(FileDownloadTask task, FileDownloadTask.DownloadRequest request) {
        task.execute(request);
    }

    /**
     * Starts the update check (ActualizationInfoTask); background is true for the periodic check
     * and false when the user asked.
     */
    public static void runActualizationCheck(AsyncTask<Boolean, ?, ?> task, Boolean background) {
        task.execute(background);
    }

    /**
     * Whether the main screen may add its ticket tab; MainActivity adds it only for a city that
     * has one (UtilsCommon.isSpecialRoute). No setting or build switch turns it off.
     */
    public static boolean isExtendedTabsEnabled(Context ctx) {
        // ctx is not read, so the answer is the same on every call.
        return true;
    }

    /**
     * Whether the route planner offers the place kinds that need the map (a place on the map and
     * an address); the chooser shows them only for a city with stop positions. No setting or build
     * switch turns them off.
     */
    public static boolean isMapPlacesEnabled(Context ctx) {
        // ctx is not read here either.
        return true;
    }

    /**
     * Whether a screen may go on after a dialog closed: not while it is finishing (a dialog shown
     * then has no window).
     */
    public static boolean canContinue(Activity activity) {
        // Only the finishing state is checked; a destroyed but unfinished activity still passes.
        return !activity.isFinishing();
    }
}
