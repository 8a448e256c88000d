/* Stand-in for Huawei HMS maps' VisibleRegion, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisibleRegion implements Parcelable {
    public LatLng farLeft;
    public LatLng nearRight;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parceling throws both ways, unlike the library, which can parcel a region.
        throw new UnsupportedOperationException("HMS is not in this build");
    }

    public static final Creator<VisibleRegion> CREATOR = new Creator<VisibleRegion>() {
        @Override
        public VisibleRegion createFromParcel(Parcel in) {
            throw new UnsupportedOperationException("HMS is not in this build");
        }

        @Override
        public VisibleRegion[] newArray(int size) {
            return new VisibleRegion[size];
        }
    };
}
