/*
 * Checks and asks for the fine location permission and reports whether the device's location
 * setting is on. A screen calls requestLocationPermission and gets the answer in its permission
 * result callback under REQUEST_CODE. On a refusal it hands control to handlePermissionDenied,
 * which either asks again through the same request or runs the screen's onDenied.
 */
package com.jaltevik.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.jaltevik.R

/**
 * The location permission and the location setting, for the screens that look for the nearest
 * stops. Their answer to the permission request comes with request code REQUEST_CODE.
 */
object LocationHelper {
    const val REQUEST_CODE = 1001

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        // A missing location service counts as location off, so the result is false and the call
        // does not fail.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return manager != null && LocationManagerCompat.isLocationEnabled(manager)
    }

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun requestLocationPermission(activity: Activity) {
        // Coarse is asked for together with fine. hasLocationPermission counts only fine, so a
        // grant of coarse alone still reads as no permission.
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_CODE)
    }

    /**
     * After the permission was refused. While Android still lets the app ask again, the user is
     * told why the screen needs it and may ask again; otherwise, or if the user declines,
     * onDenied runs (the screens close).
     */
    @JvmStatic
    fun handlePermissionDenied(activity: Activity, onDenied: () -> Unit) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            onDenied()
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(R.string.locationPermissionsRationaleTitle)
            .setCancelable(false)
            .setPositiveButton(R.string.label_OK) { _, _ -> requestLocationPermission(activity) }
            .setNegativeButton(R.string.label_Cancel) { _, _ -> onDenied() }
            .show()
    }
}
