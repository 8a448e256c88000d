/*
 * Forwards map control switches to the wrapped library settings object, with
 * MobileServicesSelector choosing the branch to run. Each branch casts the wrapped instance to its
 * own library's type, so the object must have been built from the library the selector picks.
 */
package pl.obsalix.msb.maps

import com.jaltevik.MobileServicesSelector
import com.jaltevik.ServiceObjectWrapper

/**
 * The controls shown on Huawei's or Google's map.
 */
class UiSettings : ServiceObjectWrapper {
    constructor(settings: com.huawei.hms.maps.UiSettings) : super(settings)

    /**
     * The Google branches below set the switches with Kotlin's property syntax for Java setters,
     * hence the assignments.
     */
    constructor(settings: com.google.android.gms.maps.UiSettings) : super(settings)

    /** Shows or hides the my-location button. */
    fun setMyLocationButtonEnabled(enabled: Boolean) = MobileServicesSelector.execute(
        { (getInstance() as com.huawei.hms.maps.UiSettings).setMyLocationButtonEnabled(enabled) },
        { (getInstance() as com.google.android.gms.maps.UiSettings).isMyLocationButtonEnabled = enabled }
    )

    /** Shows or hides the zoom buttons. */
    fun setZoomControlsEnabled(enabled: Boolean) = MobileServicesSelector.execute(
        { (getInstance() as com.huawei.hms.maps.UiSettings).setZoomControlsEnabled(enabled) },
        { (getInstance() as com.google.android.gms.maps.UiSettings).isZoomControlsEnabled = enabled }
    )
}
