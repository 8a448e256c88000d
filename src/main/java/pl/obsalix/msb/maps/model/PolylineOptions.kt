/*
 * Collects a line's points, width and colour, then copies them into a new library options object
 * each time huaweiInstance or googleInstance is read.
 */
package pl.obsalix.msb.maps.model

/**
 * The points, width and colour of a line on the map.
 */
class PolylineOptions {
    /**
     * Points accumulate in order across addAll calls, and nothing here removes them.
     */
    private val points = ArrayList<LatLng>()
    private var width = 10f
    /**
     * Opaque black by default. The literal is a Long beyond Int's range, so toInt keeps the same
     * 32 bits as a signed Int.
     */
    private var color = 0xff000000.toInt()

    /** Adds the points. */
    fun addAll(latLngs: List<LatLng>): PolylineOptions = apply { points.addAll(latLngs) }

    /** Sets the width in pixels. */
    fun width(width: Float): PolylineOptions = apply { this.width = width }

    /** Sets the ARGB colour. */
    fun color(color: Int): PolylineOptions = apply { this.color = color }

    val huaweiInstance: com.huawei.hms.maps.model.PolylineOptions
        get() = com.huawei.hms.maps.model.PolylineOptions().addAll(points.map { it.toHms() }).width(width).color(color)

    val googleInstance: com.google.android.gms.maps.model.PolylineOptions
        get() = com.google.android.gms.maps.model.PolylineOptions().addAll(points.map { it.toGms() }).width(width).color(color)
}
