/* Stand-in for Google Play services maps' UiSettings: which map controls are shown. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;
    /**
     * False at first in this stub, where the real My Location button setting starts enabled.
     */
    private boolean myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
