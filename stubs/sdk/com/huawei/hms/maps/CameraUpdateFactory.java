/* Stand-in for Huawei HMS maps' CameraUpdateFactory, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Both factories throw, where the library builds camera updates.
        throw new UnsupportedOperationException("HMS is not in this build");
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        throw new UnsupportedOperationException("HMS is not in this build");
    }
}
