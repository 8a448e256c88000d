package com.jaltevik

import android.location.Location

/**
 * One location update: the newest position, or null.
 */
class LocationResult(val lastLocation: Location?)
