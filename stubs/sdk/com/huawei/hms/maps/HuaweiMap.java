/* Stand-in for Huawei HMS maps' HuaweiMap, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.Polyline;
import com.huawei.hms.maps.model.PolylineOptions;

public interface HuaweiMap {
    interface OnCameraMoveListener {
        void onCameraMove();
    }

    interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    CameraPosition getCameraPosition();

    int getMapType();

    void setMapType(int type);

    Projection getProjection();

    UiSettings getUiSettings();

    Marker addMarker(MarkerOptions options);

    Polyline addPolyline(PolylineOptions options);

    void animateCamera(CameraUpdate update);

    void moveCamera(CameraUpdate update);

    void clear();

    boolean isMyLocationEnabled();

    void setMyLocationEnabled(boolean enabled);

    void setOnCameraMoveListener(OnCameraMoveListener listener);

    void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener);
}
