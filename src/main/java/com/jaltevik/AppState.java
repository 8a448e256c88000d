/*
 * post forwards a route straight to the listener's openMap; current is a static slot for one
 * shared instance.
 */
package com.jaltevik;

/**
 * Where a route to be shown on the map goes: the listener the TR1 model was made with
 * (MainActivity, which opens the map screen).
 */
public class AppState {
    public static AppState current;

    public final AppCallbacks listener;

    public AppState(AppCallbacks listener) {
        this.listener = listener;
    }

    public void post(AppCallbacks.Callback callback) {
        listener.openMap(callback);
    }
}
