/*
 * Wraps one library projection and forwards each query to it. This package's LatLng is converted
 * to the library's point on the way in, and the visible region is wrapped on the way out.
 * MobileServicesSelector picks the branch, and each branch casts the wrapped instance to its own
 * library's type. A Projection built from one library is therefore usable only while the selector
 * picks that same library.
 */
package pl.obsalix.msb.maps

import android.graphics.Point
import com.jaltevik.MobileServicesSelector
import com.jaltevik.ServiceObjectWrapper
import pl.obsalix.msb.maps.model.LatLng
import pl.obsalix.msb.maps.model.VisibleRegion

/**
 * Turns map coordinates into screen pixels for Huawei's or Google's map.
 */
class Projection : ServiceObjectWrapper {
    constructor(projection: com.huawei.hms.maps.Projection) : super(projection)

    constructor(projection: com.google.android.gms.maps.Projection) : super(projection)

    /** The screen location of a point. */
    fun toScreenLocation(latLng: LatLng): Point = MobileServicesSelector.select(
        { (getInstance() as com.huawei.hms.maps.Projection).toScreenLocation(latLng.toHms()) },
        { (getInstance() as com.google.android.gms.maps.Projection).toScreenLocation(latLng.toGms()) }
    )

    /** The part of the map on screen. */
    fun getVisibleRegion(): VisibleRegion = MobileServicesSelector.select(
        { VisibleRegion((getInstance() as com.huawei.hms.maps.Projection).visibleRegion) },
        { VisibleRegion((getInstance() as com.google.android.gms.maps.Projection).visibleRegion) }
    )
}
