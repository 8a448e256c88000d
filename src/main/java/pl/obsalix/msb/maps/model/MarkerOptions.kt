/*
 * Collects the position, image and anchor without tying them to either map library. It builds a
 * fresh library options object each time huaweiInstance or googleInstance is read.
 */
package pl.obsalix.msb.maps.model

import com.jaltevik.BitmapDescriptorHolder

/**
 * What a new marker looks like and where it stands.
 */
class MarkerOptions {
    private var position: LatLng? = null
    private var icon: BitmapDescriptorHolder? = null
    /**
     * The default anchor of 0.5 and 1 puts the bottom centre of the image on the position.
     */
    private var anchorU = 0.5f
    private var anchorV = 1f

    /** Sets the position. */
    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    /** Sets the image. */
    fun icon(descriptor: BitmapDescriptorHolder): MarkerOptions = apply { icon = descriptor }

    /** Sets the point of the image, as fractions of its width and height, that stands on the position. */
    fun anchor(u: Float, v: Float): MarkerOptions = apply {
        anchorU = u
        anchorV = v
    }

    /** The position. */
    fun getPosition(): LatLng? = position

    /**
     * A position or image left unset is not passed on, so the library options keep their own
     * default for it. The anchor is always passed.
     */
    val huaweiInstance: com.huawei.hms.maps.model.MarkerOptions
        get() = com.huawei.hms.maps.model.MarkerOptions().anchor(anchorU, anchorV).also { o ->
            position?.let { o.position(it.toHms()) }
            icon?.let { o.icon(it.huaweiInstance) }
        }

    val googleInstance: com.google.android.gms.maps.model.MarkerOptions
        get() = com.google.android.gms.maps.model.MarkerOptions().anchor(anchorU, anchorV).also { o ->
            position?.let { o.position(it.toGms()) }
            icon?.let { o.icon(it.googleInstance) }
        }
}
