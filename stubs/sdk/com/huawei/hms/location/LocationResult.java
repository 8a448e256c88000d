/* Stand-in for Huawei HMS Location Kit's LocationResult, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.location;

import android.location.Location;
import android.os.Parcelable;

public interface LocationResult extends Parcelable {
    Location getLastLocation();
}
