/* Stand-in for Huawei HMS Location Kit's LocationAvailability, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.location;

import android.os.Parcelable;

public interface LocationAvailability extends Parcelable {
    boolean isLocationAvailable();
}
