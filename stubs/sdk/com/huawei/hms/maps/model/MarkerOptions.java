/* Stand-in for Huawei HMS maps' MarkerOptions, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

public final class MarkerOptions {
    /**
     * Setters here drop their arguments, which the library stores.
     */
    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
