/*
 * Implements the app's LocationService on Huawei's fused location provider. The last location
 * comes back through a success or failure callback, and an update request converts the app's
 * request into the Huawei one.
 */
package com.jaltevik

import android.content.Context
import android.location.Location
import android.os.Looper
import com.huawei.hms.location.LocationServices
import pl.obsalix.msb.location.LocationCallback

/**
 * Location through Huawei's fused location client.
 */
internal class HmsLocationService(context: Context) : LocationService {
    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)

    override fun getLastLocation(onSuccess: (Location?) -> Unit, onError: (Exception) -> Unit) {
        fusedClient.lastLocation
            .addOnSuccessListener(onSuccess::invoke)
            .addOnFailureListener(onError::invoke)
    }

    override fun requestLocationUpdates(lr: LocationRequest2, callback: LocationCallback, looper: Looper) {
        // The callback's locationSource must be a Huawei callback, such as
        // HmsLocationCallbackAdapter; any other kind throws ClassCastException here.
        fusedClient.requestLocationUpdates(
            lr.toHms(),
            callback.locationSource as com.huawei.hms.location.LocationCallback,
            looper
        )
    }

    override fun removeLocationUpdates(callback: LocationCallback) {
        // Removal casts locationSource the same way, so it needs the same Huawei-backed callback.
        fusedClient.removeLocationUpdates(callback.locationSource as com.huawei.hms.location.LocationCallback)
    }
}
