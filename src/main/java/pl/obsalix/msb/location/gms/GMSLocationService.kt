/*
 * Implements LocationService on Google Play services. The fused location client serves the last
 * location and manages update subscriptions. Callbacks are handed over as the GMS adapter held
 * inside each LocationCallback.
 */
package pl.obsalix.msb.location.gms

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import com.jaltevik.LocationRequest2
import com.jaltevik.LocationService
import pl.obsalix.msb.location.LocationCallback

internal class GMSLocationService(context: Context) : LocationService {

    private val fusedClient: FusedLocationProviderClient
    private val settingsClient: SettingsClient

    init {
        if (context is Activity) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
            settingsClient = LocationServices.getSettingsClient(context)
        } else {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
            settingsClient = LocationServices.getSettingsClient(context)
        }
    }

    override fun getLastLocation(
        onSuccess: (Location?) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The task listeners forward the outcome directly, and a null last location reaches
        // onSuccess unchanged.
        fusedClient.lastLocation
            .addOnSuccessListener(onSuccess::invoke)
            .addOnFailureListener(onError::invoke)
    }

    override fun removeLocationUpdates(callback: LocationCallback) {
        // The cast throws ClassCastException unless locationSource is a GMS LocationCallback.
        // Because that adapter is created once per callback, it is the same object registered
        // earlier.
        fusedClient.removeLocationUpdates(
            callback.locationSource as com.google.android.gms.location.LocationCallback
        )
    }

    override fun requestLocationUpdates(lr: LocationRequest2, callback: LocationCallback, looper: Looper) {
        // The shared request is converted with toGms(), and updates are delivered on the given
        // looper's thread.
        fusedClient.requestLocationUpdates(
            lr.toGms(),
            callback.locationSource as com.google.android.gms.location.LocationCallback,
            looper
        )
    }
}
