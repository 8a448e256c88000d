/*
 * Adds a straight-line distance, in whole metres, to a TR2 stop; updateDistance computes it from
 * the location it is given.
 */
package com.jaltevik;

import android.location.Location;

/**
 * A TR2 stop with its distance from the last location given.
 */
public class BaseStop extends LineFinder {
    /** Metres; Integer.MAX_VALUE when the stop has no coordinates. */
    public int distance = Integer.MAX_VALUE;

    public void updateDistance(Location loc) {
        if (!hasLocation()) {
            distance = Integer.MAX_VALUE;
        } else {
            float[] result = new float[1];
            // y and x are millionths of a degree, so y 52229676 becomes latitude 52.229676; loc is
            // read only when the stop has coordinates.
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), y / 1e6, x / 1e6, result);
            distance = Math.round(result[0]);
        }
    }
}
