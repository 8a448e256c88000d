/* Stand-in for Huawei HMS maps' Projection, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps;

import android.graphics.Point;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.VisibleRegion;

public interface Projection {
    Point toScreenLocation(LatLng location);

    VisibleRegion getVisibleRegion();
}
