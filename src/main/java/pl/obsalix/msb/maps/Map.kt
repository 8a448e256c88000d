/*
 * Wraps one map object and forwards camera, marker, polyline, map-type, my-location and listener
 * operations to either the Huawei or the Google map API, chosen at each call by
 * MobileServicesSelector. Reads go through select, which returns the chosen branch's value. Writes
 * go through execute, which runs the chosen branch for its effect. The underlying object is cast
 * to whichever SDK type that branch needs, so the chosen branch must match the object the class
 * holds. Nested listener interfaces turn one SDK-neutral callback into each SDK's own listener
 * type.
 */
package pl.obsalix.msb.maps

import com.google.android.gms.maps.GoogleMap
import com.huawei.hms.maps.HuaweiMap
import com.jaltevik.CameraMoveAdapter
import com.jaltevik.CameraUpdateWrapper
import com.jaltevik.MapDelegate
import com.jaltevik.MobileServicesSelector
import com.jaltevik.MyLocationButtonClickAdapter
import pl.obsalix.msb.maps.model.CameraPosition
import pl.obsalix.msb.maps.model.Marker
import pl.obsalix.msb.maps.model.MarkerOptions
import pl.obsalix.msb.maps.model.PolylineOptions

// Each MobileServicesSelector call takes the Huawei variant first and the Google variant second.
class Map(map: GoogleMap) : MapDelegate(map) {
    /**
     * The cast happens only when this property is read; reading it while underlying holds the
     * other SDK's map throws ClassCastException.
     */
    val googleMap: GoogleMap get() = underlying as GoogleMap

    val huaweiMap: HuaweiMap get() = underlying as HuaweiMap

    /**
     * This is a custom getter, so each read queries the live map and wraps a new CameraPosition
     * rather than returning a cached one.
     */
    val cameraPosition get() = MobileServicesSelector.select(
        {
            CameraPosition(huaweiMap.cameraPosition)
        },
        {
            CameraPosition(googleMap.cameraPosition)
        }
    )

    /**
     * Returns the SDK's raw int. Compare it with the companion's mapType constants, which are
     * resolved on the same branch.
     */
    val mapType get() = MobileServicesSelector.select(
        {
            huaweiMap.mapType
        },
        {
            googleMap.mapType
        }
    )

    val projection get() = MobileServicesSelector.select(
        {
            Projection(huaweiMap.projection)
        },
        {
            Projection(googleMap.projection)
        }
    )

    val uiSettings get() = MobileServicesSelector.select(
        {
            UiSettings(huaweiMap.uiSettings)
        },
        {
            UiSettings(googleMap.uiSettings)
        }
    )

    /**
     * The Google branch asserts non-null with !!, so a null result from googleMap.addMarker throws
     * NullPointerException instead of returning a Marker.
     */
    fun addMarker(markerOptions: MarkerOptions): Marker = MobileServicesSelector.select(
        {
            Marker(huaweiMap.addMarker(markerOptions.huaweiInstance))
        },
        {
            Marker(googleMap.addMarker(markerOptions.googleInstance)!!)
        }
    )

    /**
     * The created polyline is discarded, so callers cannot later change or remove it except
     * through clear.
     */
    fun addPolyline(polylineOptions: PolylineOptions) {
        MobileServicesSelector.execute(
            {
                huaweiMap.addPolyline(polylineOptions.huaweiInstance)
            },
            {
                googleMap.addPolyline(polylineOptions.googleInstance)
            }
        )
    }

    fun animateCamera(cameraUpdate: CameraUpdateWrapper) {
        MobileServicesSelector.execute(
            {
                huaweiMap.animateCamera(cameraUpdate.huaweiInstance)
            },
            {
                googleMap.animateCamera(cameraUpdate.googleInstance)
            }
        )
    }

    fun clear() {
        MobileServicesSelector.execute(
            {
                huaweiMap.clear()
            },
            {
                googleMap.clear()
            }
        )
    }

    fun moveCamera(cameraUpdate: CameraUpdateWrapper) {
        MobileServicesSelector.execute(
            {
                huaweiMap.moveCamera(cameraUpdate.huaweiInstance)
            },
            {
                googleMap.moveCamera(cameraUpdate.googleInstance)
            }
        )
    }

    /**
     * mapType is passed through unchanged. Use the companion constants so the value matches the
     * active SDK's numbering.
     */
    fun setMapType(mapType: Int) {
        MobileServicesSelector.execute(
            {
                huaweiMap.mapType = mapType
            },
            {
                googleMap.mapType = mapType
            }
        )
    }

    fun setMyLocationEnabled(isEnabled: Boolean) {
        MobileServicesSelector.execute(
            {
                huaweiMap.isMyLocationEnabled = isEnabled
            },
            {
                googleMap.isMyLocationEnabled = isEnabled
            }
        )
    }

    /**
     * Passing null makes let skip the conversion and hands null to the SDK, which removes the
     * current listener.
     */
    fun setOnCameraMoveListener(listener: CameraMoveListener?) {
        MobileServicesSelector.execute(
            {
                huaweiMap.setOnCameraMoveListener(listener?.let(CameraMoveListener::toHuaweiListener))
            },
            {
                googleMap.setOnCameraMoveListener(listener?.let(CameraMoveListener::toGoogleListener))
            }
        )
    }

    /**
     * On the Google side, the lambda in toGoogleListener returns the listener's Boolean result
     * unchanged.
     */
    fun setOnMyLocationButtonClickListener(listener: MyLocationButtonClickListener?) {
        MobileServicesSelector.execute(
            {
                huaweiMap.setOnMyLocationButtonClickListener(listener?.let(MyLocationButtonClickListener::toHuaweiListener))
            },
            {
                googleMap.setOnMyLocationButtonClickListener(listener?.let(MyLocationButtonClickListener::toGoogleListener))
            }
        )
    }

    interface CameraMoveListener {
        fun onCameraMove()

        companion object {
            fun toGoogleListener(cameraMoveListener: CameraMoveListener) =
                GoogleMap.OnCameraMoveListener { cameraMoveListener.onCameraMove() }

            // The Huawei listener is built by CameraMoveAdapter rather than by a lambda as on the
            // Google side.
            fun toHuaweiListener(cameraMoveListener: CameraMoveListener): HuaweiMap.OnCameraMoveListener =
                CameraMoveAdapter(cameraMoveListener)
        }
    }

    interface MyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean

        companion object {
            fun toGoogleListener(myLocationButtonClickListener: MyLocationButtonClickListener) =
                GoogleMap.OnMyLocationButtonClickListener { myLocationButtonClickListener.onMyLocationButtonClick() }

            fun toHuaweiListener(myLocationButtonClickListener: MyLocationButtonClickListener): HuaweiMap.OnMyLocationButtonClickListener =
                MyLocationButtonClickAdapter(myLocationButtonClickListener)
        }
    }

    companion object {
        @JvmField
        val mapTypeHybrid = MobileServicesSelector.select({ 4 }, { GoogleMap.MAP_TYPE_HYBRID })
        @JvmField
        val mapTypeNone = MobileServicesSelector.select({ 0 }, { GoogleMap.MAP_TYPE_NONE })
        @JvmField
        val mapTypeNormal = MobileServicesSelector.select({ 1 }, { GoogleMap.MAP_TYPE_NORMAL })
        @JvmField
        val mapTypeSatellite = MobileServicesSelector.select({ 2 }, { GoogleMap.MAP_TYPE_SATELLITE })
        @JvmField
        val mapTypeTerrain = MobileServicesSelector.select({ 3 }, { GoogleMap.MAP_TYPE_TERRAIN })
    }
}
