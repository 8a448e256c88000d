package com.jaltevik;

import com.huawei.hms.maps.HuaweiMap;

import pl.obsalix.msb.maps.Map;

/**
 * Implements HuaweiMap's camera-move callback and hands it to the listener passed in.
 */
public final class CameraMoveAdapter implements HuaweiMap.OnCameraMoveListener {
    public final Map.CameraMoveListener cameraMoveListener;

    public CameraMoveAdapter(Map.CameraMoveListener cameraMoveListener) {
        this.cameraMoveListener = cameraMoveListener;
    }

    @Override
    public final void onCameraMove() {
        cameraMoveListener.onCameraMove();
    }
}
