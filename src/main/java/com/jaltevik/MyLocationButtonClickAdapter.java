/*
 * Adapts Huawei's my-location listener to the common Map listener type: each button click calls
 * the wrapped listener, and its boolean answer goes back to the Huawei map unchanged.
 */
package com.jaltevik;

import com.huawei.hms.maps.HuaweiMap;

import pl.obsalix.msb.maps.Map;

/**
 * Implements HuaweiMap's my-location-button callback and hands it to the listener passed in.
 */
public final class MyLocationButtonClickAdapter implements HuaweiMap.OnMyLocationButtonClickListener {
    public final Map.MyLocationButtonClickListener listener;

    public MyLocationButtonClickAdapter(Map.MyLocationButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return listener.onMyLocationButtonClick();
    }
}
