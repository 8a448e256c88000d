/*
 * A process-wide cancel flag. It is volatile, so a write on any thread is seen by the task's
 * thread.
 */
package com.jaltevik;

/**
 * The request to cancel the update check: while it is set, ActualizationInfoTask ends at once,
 * fetching nothing and leaving the dialogs alone. Nothing in the app sets it yet.
 */
public class ScanState {
    public static volatile boolean cancellingWhenTimetableScanRequested = false;
}
