/*
 * Wraps one library marker. remove forwards to it through MobileServicesSelector, casting to the
 * branch's library type, so the selector must pick the library the marker came from.
 */
package pl.obsalix.msb.maps.model

import com.jaltevik.MobileServicesSelector
import com.jaltevik.ServiceObjectWrapper

/**
 * A marker on Huawei's or Google's map.
 */
class Marker : ServiceObjectWrapper {
    constructor(marker: com.google.android.gms.maps.model.Marker) : super(marker)

    constructor(marker: com.huawei.hms.maps.model.Marker) : super(marker)

    /** Takes the marker off the map. */
    fun remove() = MobileServicesSelector.execute(
        { (getInstance() as com.huawei.hms.maps.model.Marker).remove() },
        { (getInstance() as com.google.android.gms.maps.model.Marker).remove() }
    )
}
