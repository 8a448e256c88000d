/* Stand-in for Huawei HMS Location Kit's LocationRequest, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.location;

public final class LocationRequest {
    public LocationRequest setInterval(long millis) {
        // Ignores the interval, which the library stores in the request.
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
