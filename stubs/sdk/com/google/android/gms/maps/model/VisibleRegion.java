/* Stand-in for Google Play services maps' VisibleRegion: the corners of the part of the map on screen. */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisibleRegion implements Parcelable {
    public final LatLng farLeft;
    public final LatLng nearRight;

    /**
     * Only two corners are kept; the library's VisibleRegion also has nearLeft, farRight and
     * latLngBounds.
     */
    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(farLeft.latitude);
        dest.writeDouble(farLeft.longitude);
        dest.writeDouble(nearRight.latitude);
        dest.writeDouble(nearRight.longitude);
    }

    public static final Creator<VisibleRegion> CREATOR = new Creator<VisibleRegion>() {
        @Override
        public VisibleRegion createFromParcel(Parcel in) {
            return new VisibleRegion(new LatLng(in.readDouble(), in.readDouble()), new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public VisibleRegion[] newArray(int size) {
            return new VisibleRegion[size];
        }
    };
}
