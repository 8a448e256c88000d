/*
 * Holds a latitude and longitude pair that belongs to neither map library. It converts to and from
 * Huawei's and Google's point types, so the wrappers can pass points across.
 */
package pl.obsalix.msb.maps.model

/**
 * A point on the map, in degrees.
 */
class LatLng(private val latitude: Double, private val longitude: Double) {
    constructor(latLng: com.google.android.gms.maps.model.LatLng) : this(latLng.latitude, latLng.longitude)

    constructor(latLng: com.huawei.hms.maps.model.LatLng) : this(latLng.latitude, latLng.longitude)

    /** Latitude in degrees. */
    fun getLatitude(): Double = latitude

    /** Longitude in degrees. */
    fun getLongitude(): Double = longitude

    /**
     * Each call builds a new library point.
     */
    fun toGms() = com.google.android.gms.maps.model.LatLng(latitude, longitude)

    fun toHms() = com.huawei.hms.maps.model.LatLng(latitude, longitude)
}
