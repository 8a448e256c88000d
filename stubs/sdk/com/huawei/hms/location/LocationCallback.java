/* Stand-in for Huawei HMS Location Kit's LocationCallback, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
