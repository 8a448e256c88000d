/* Stand-in for Huawei HMS maps' Marker, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

public interface Marker {
    void remove();
}
