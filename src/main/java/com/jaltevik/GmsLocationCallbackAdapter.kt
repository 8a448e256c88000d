/*
 * Subclasses the Google Play services location callback and passes each event on to the app's own
 * callback. The last location and the availability flag are wrapped in the app's LocationResult
 * and LocationAvailability types, so callers don't depend on the provider's classes.
 */
package com.jaltevik

import pl.obsalix.msb.location.LocationCallback

/**
 * Google's location callback, handing each result on to the bridge callback.
 */
class GmsLocationCallbackAdapter(private val callback: LocationCallback) :
    com.google.android.gms.location.LocationCallback(),
    LocationCallbackSource<com.google.android.gms.location.LocationResult, com.google.android.gms.location.LocationAvailability> {

    override fun onLocationResult(result: com.google.android.gms.location.LocationResult) {
        callback.onLocationResult(LocationResult(result.lastLocation))
    }

    override fun onLocationAvailability(availability: com.google.android.gms.location.LocationAvailability) {
        callback.onLocationAvailability(LocationAvailability(availability.isLocationAvailable))
    }
}
