/*
 * Builds camera updates for Huawei or Google maps, as chosen by MobileServicesSelector. It
 * converts the shared LatLng and LatLngBounds models and wraps the result in CameraUpdateWrapper
 * so callers stay vendor-neutral.
 */
package pl.obsalix.msb.maps

import com.jaltevik.CameraUpdateWrapper
import com.jaltevik.MobileServicesSelector
import pl.obsalix.msb.maps.model.LatLng
import pl.obsalix.msb.maps.model.LatLngBounds

object CameraUpdateFactory {

    /**
     * JvmStatic lets Java callers use these as static methods without going through INSTANCE.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdateWrapper {
        // The first lambda builds the Huawei update and the second the Google one, each converting
        // bounds with the matching toHms or toGms.
        return MobileServicesSelector.select(
            {
                CameraUpdateWrapper(
                    com.huawei.hms.maps.CameraUpdateFactory.newLatLngBounds(
                        bounds.toHms(),
                        padding
                    )
                )
            },
            {
                CameraUpdateWrapper(
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                        bounds.toGms(),
                        padding
                    )
                )
            }
        )
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdateWrapper {
        // The zoom value is passed to whichever maps library is selected without any conversion.
        return MobileServicesSelector.select(
            {
                CameraUpdateWrapper(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(
                    latLng.toHms(),
                    zoom
                ))
            },
            {
                CameraUpdateWrapper(
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                        latLng.toGms(),
                        zoom
                    )
                )
            }
        )
    }
}
