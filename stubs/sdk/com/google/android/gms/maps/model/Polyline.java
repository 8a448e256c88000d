/* Stand-in for Google Play services maps' Polyline: a line the map keeps. */
package com.google.android.gms.maps.model;

public final class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
