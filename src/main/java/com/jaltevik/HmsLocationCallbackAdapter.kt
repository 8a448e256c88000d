/*
 * Does the same forwarding for Huawei Mobile Services: each location result becomes the app's
 * LocationResult of its last location, and each availability change becomes the app's
 * LocationAvailability flag.
 */
package com.jaltevik

import pl.obsalix.msb.location.LocationCallback

/**
 * Huawei's location callback, handing each result on to the bridge callback.
 */
class HmsLocationCallbackAdapter(private val callback: LocationCallback) :
    com.huawei.hms.location.LocationCallback(),
    LocationCallbackSource<com.huawei.hms.location.LocationResult, com.huawei.hms.location.LocationAvailability> {

    override fun onLocationResult(result: com.huawei.hms.location.LocationResult) {
        callback.onLocationResult(LocationResult(result.lastLocation))
    }

    override fun onLocationAvailability(availability: com.huawei.hms.location.LocationAvailability) {
        callback.onLocationAvailability(LocationAvailability(availability.isLocationAvailable))
    }
}
