/* Stand-in for Huawei HMS maps' CameraPosition, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

public final class CameraPosition {
    public LatLng target;
    public float zoom;
}
