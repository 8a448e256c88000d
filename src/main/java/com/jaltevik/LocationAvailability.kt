package com.jaltevik

/**
 * Whether positions can come at all.
 */
class LocationAvailability(val isLocationAvailable: Boolean)
