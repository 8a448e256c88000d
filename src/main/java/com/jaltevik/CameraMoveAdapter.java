package com.jaltevik;

import com.huawei.hms.maps.HuaweiMap;

import pl.obsalix.msb.maps.Map;

/**
 * Implements HuaweiMap's camera-move callback and keeps the listener passed in.
 */
public final class CameraMoveAdapter implements HuaweiMap.OnCameraMoveListener {
    public final Map.b cameraMoveListener;

    public CameraMoveAdapter(Map.b cameraMoveListener) {
        this.cameraMoveListener = cameraMoveListener;
    }

    @Override
    public final void onCameraMove() {
    }
}
