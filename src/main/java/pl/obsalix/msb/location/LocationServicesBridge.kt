package pl.obsalix.msb.location

import android.content.Context
import android.location.Location
import android.os.Looper
import com.jaltevik.HmsLocationService
import com.jaltevik.LocationRequest2
import com.jaltevik.LocationService
import com.jaltevik.MobileServicesSelector
import pl.obsalix.msb.location.gms.GMSLocationService

/**
 * A wrapper for the Location Services API aiming to unify HMS and GMS.
 */
class LocationServicesBridge(context: Context) {

    /**
     * The HMS or GMS backend is picked once per bridge, and every call below goes to that same
     * instance.
     */
    private val service: LocationService = MobileServicesSelector.select(
        { HmsLocationService(context) },
        { GMSLocationService(context) }
    )

    /**
     * Provides access to the last known location of the device.
     */
    fun getLastLocation(
        onSuccess: (Location?) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The location passed to onSuccess may be null when the device has none cached.
        service.getLastLocation(onSuccess, onError)
    }

    /**
     * Requests location updates according to the given parameters.
     */
    fun requestLocationUpdates(
        lr: LocationRequest2,
        callback: LocationCallback,
        looper: Looper
    ) {
        service.requestLocationUpdates(lr, callback, looper)
    }

    /**
     * Removes the registration for the location updates of the callback.
     */
    fun removeLocationUpdates(callback: LocationCallback) {
        // Pass the same callback instance that was registered, since its adapter identifies the
        // registration.
        service.removeLocationUpdates(callback)
    }
}
