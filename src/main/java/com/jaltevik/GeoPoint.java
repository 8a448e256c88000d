/*
 * An unchanging latitude and longitude pair in degrees. Both fields are final and are set only by
 * the constructor.
 */
package com.jaltevik;

/**
 * A point on the map in degrees: a stop's place, or the place of a found address.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
