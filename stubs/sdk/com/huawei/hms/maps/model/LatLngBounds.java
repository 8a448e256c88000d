/* Stand-in for Huawei HMS maps' LatLngBounds, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

public final class LatLngBounds {
    /**
     * Drops both corners, which the library keeps.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}
