/* Stand-in for Huawei HMS maps' PolylineOptions, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

public final class PolylineOptions {
    /**
     * Setters here drop their arguments, which the library stores.
     */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
