/*
 * Exposes map marker icon helpers without tying callers to the Huawei or the Google maps SDK. Each
 * member hands MobileServicesSelector.select two lambdas, the first built from the Huawei factory
 * and the second from the Google one, and returns whatever select returns. fromBitmap wraps the
 * chosen SDK's descriptor in a BitmapDescriptorHolder, while the hue values are plain Floats
 * copied from that SDK's factory.
 */
package pl.obsalix.msb.maps.model

import android.graphics.Bitmap
import com.jaltevik.BitmapDescriptorHolder
import com.jaltevik.MobileServicesSelector

object BitmapDescriptorFactory {
    /**
     * Lets Java callers write BitmapDescriptorFactory.fromBitmap(...) without going through
     * INSTANCE; the hue vals below lack this, so Java reaches them through INSTANCE getters.
     */
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptorHolder {
        // select is called on every call, so each call yields a new holder around a descriptor
        // made from the given Bitmap.
        return MobileServicesSelector.select(
            {
                BitmapDescriptorHolder(com.huawei.hms.maps.model.BitmapDescriptorFactory.fromBitmap(image))
            },
            {
                BitmapDescriptorHolder(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(image))
            }
        )
    }

    /**
     * Object properties are set once, when the object is first used, so select is consulted once
     * per hue and the value stays fixed afterwards.
     */
    val HUE_RED: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_RED
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_RED
    })

    val HUE_ORANGE: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_ORANGE
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_ORANGE
    })

    val HUE_YELLOW: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_YELLOW
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_YELLOW
    })

    val HUE_GREEN: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_GREEN
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_GREEN
    })

    val HUE_CYAN: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_CYAN
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_CYAN
    })

    val HUE_AZURE: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_AZURE
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_AZURE
    })

    val HUE_BLUE: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_BLUE
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_BLUE
    })

    val HUE_VIOLET: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_VIOLET
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_VIOLET
    })

    val HUE_MAGENTA: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_MAGENTA
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_MAGENTA
    })

    val HUE_ROSE: Float = MobileServicesSelector.select({
        com.huawei.hms.maps.model.BitmapDescriptorFactory.HUE_ROSE
    }, {
        com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_ROSE
    })
}
