/* Stand-in for Huawei HMS Location Kit's LocationServices, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.location;

import android.content.Context;

public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // Throws, where the library returns a location client.
        throw new UnsupportedOperationException("HMS is not in this build");
    }
}
