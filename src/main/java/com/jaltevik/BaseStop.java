package com.jaltevik;

import android.location.Location;

/**
 * A TR2 stop's place: its coordinates in micro-degrees (x the longitude, y the latitude;
 * Integer.MIN_VALUE when unknown) and its distance from the last location given.
 */
public class BaseStop extends LineFinder {
    public int x = Integer.MIN_VALUE;
    public int y = Integer.MIN_VALUE;
    /** Metres; Integer.MAX_VALUE when the stop has no coordinates. */
    public int distance = Integer.MAX_VALUE;

    public boolean hasLocation() {
        return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
    }

    public void updateDistance(Location loc) {
        if (!hasLocation()) {
            distance = Integer.MAX_VALUE;
        } else {
            float[] result = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), y / 1e6, x / 1e6, result);
            distance = Math.round(result[0]);
        }
    }
}
