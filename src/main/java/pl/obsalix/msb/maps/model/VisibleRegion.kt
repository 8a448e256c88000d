/*
 * Wraps a map's visible region from either the Huawei or the Google maps library behind one type,
 * holding that object through ServiceObjectWrapper. Each accessor and the parcel code call
 * MobileServicesSelector, whose first lambda handles the Huawei object and whose second handles
 * the Google one. Each lambda casts the wrapped object to that library's class and converts
 * corners to LatLng. Writing and reading a parcel both use the chosen library's own parcel format,
 * so both ends must take the same branch.
 */
package pl.obsalix.msb.maps.model

import android.os.Parcel
import android.os.Parcelable
import com.jaltevik.MobileServicesSelector
import com.jaltevik.ServiceObjectWrapper

class VisibleRegion : ServiceObjectWrapper, Parcelable {

    /**
     * Each read builds a new LatLng from the wrapped corner; nothing is cached.
     */
    val farLeft: LatLng
        get() = MobileServicesSelector.select({
            getHmsRegion().farLeft
                    .let { LatLng(it) }
        }, {
            getGmsRegion().farLeft
                    .let { LatLng(it) }
        })

    val nearRight: LatLng
        get() = MobileServicesSelector.select({
            getHmsRegion().nearRight
                    .let { LatLng(it) }
        }, {
            getGmsRegion().nearRight
                    .let { LatLng(it) }
        })

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
        // No extra fields are written, so the parcel holds only what the library's region writes,
        // which is exactly what CREATOR reads back.
        MobileServicesSelector.execute({
            getHmsRegion().writeToParcel(
                parcel,
                flags
            )
        }, {
            getGmsRegion().writeToParcel(
                parcel,
                flags
            )
        })
    }

    constructor(
        data: com.huawei.hms.maps.model.VisibleRegion,
    ) : super(
        data
    )

    constructor(
        data: com.google.android.gms.maps.model.VisibleRegion,
    ) : super(
        data
    )

    /**
     * The cast throws ClassCastException if the wrapped object came from the other library.
     */
    fun getHmsRegion(): com.huawei.hms.maps.model.VisibleRegion =
        getInstance() as com.huawei.hms.maps.model.VisibleRegion

    fun getGmsRegion(): com.google.android.gms.maps.model.VisibleRegion =
        getInstance() as com.google.android.gms.maps.model.VisibleRegion

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<VisibleRegion> {
            // The branch taken here must match the one used in writeToParcel, or the bytes are
            // read with the wrong library's format.
            override fun createFromParcel(parcel: Parcel): VisibleRegion =
                MobileServicesSelector.select(
                    {
                        VisibleRegion(
                            com.huawei.hms.maps.model.VisibleRegion.CREATOR.createFromParcel(
                                parcel
                            )
                        )
                    }, {
                        VisibleRegion(
                            com.google.android.gms.maps.model.VisibleRegion.CREATOR.createFromParcel(
                                parcel
                            )
                        )
                    }
                )

            override fun newArray(size: Int) = arrayOfNulls<VisibleRegion>(
                size
            )
        }
    }

}
