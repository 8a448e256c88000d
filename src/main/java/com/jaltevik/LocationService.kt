/*
 * Abstracts a fused location client: a last-location lookup reported through success or error
 * callbacks, where the location may be null, plus starting and stopping periodic updates.
 */
package com.jaltevik

import android.location.Location
import android.os.Looper
import pl.obsalix.msb.location.LocationCallback

/**
 * The location calls the bridge makes on Huawei's or Google's fused location client.
 */
interface LocationService {
    fun getLastLocation(onSuccess: (Location?) -> Unit, onError: (Exception) -> Unit)

    fun requestLocationUpdates(lr: LocationRequest2, callback: LocationCallback, looper: Looper)

    fun removeLocationUpdates(callback: LocationCallback)
}
