/* Stand-in for Huawei HMS maps' UiSettings, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps;

public interface UiSettings {
    void setZoomControlsEnabled(boolean enabled);

    void setMyLocationButtonEnabled(boolean enabled);
}
