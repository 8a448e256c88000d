/*
 * Starts the nearest-stops screen for a picked location and closes the current activity, so that
 * screen takes its place in the result chain.
 */
package com.jaltevik;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

/**
 * Hands a point picked on the TR2 map to the nearest-stops screen (tracks.NewCurrentPositionActivity,
 * named by class since it belongs to the main-screen group), which lists the stops around it and
 * answers the map's caller in its place. The stops by distance themselves are NearbyStops'.
 */
public class NearestStopsFinder {
    /**
     * Opens the screen for the point, in degrees as extras "x" (longitude) and "y" (latitude), with
     * the found address, if any, as "address"; the screen's result goes to the activity's caller,
     * and the activity closes. The fourth argument is not read (callers pass null).
     */
    public static void openNearestStops(JaltevikApp app, Activity activity, Location location, Object unused, String address) {
        Intent intent = new Intent().setClassName(app, "com.jaltevik.tracks.NewCurrentPositionActivity");
        intent.putExtra("x", location.getLongitude());
        intent.putExtra("y", location.getLatitude());
        if (address != null) {
            intent.putExtra("address", address);
        }
        // FORWARD_RESULT passes the caller waiting on this activity's result to the new screen.
        // The flag works only with startActivity, not with startActivityForResult.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
        // Finishing after the start leaves the new screen to answer that caller.
        activity.finish();
    }
}
