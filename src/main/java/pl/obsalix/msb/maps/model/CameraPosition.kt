/*
 * Wraps a camera position from either the Google or the Huawei maps SDK behind one type, keeping
 * the raw object in ServiceObjectWrapper. Each property casts that stored object to the SDK type
 * of the branch MobileServicesSelector.select picks, so the wrapped object must come from the same
 * SDK the selector chooses.
 */
package pl.obsalix.msb.maps.model

import com.jaltevik.MobileServicesSelector
import com.jaltevik.ServiceObjectWrapper

class CameraPosition : ServiceObjectWrapper {
    constructor(cameraPosition: com.google.android.gms.maps.model.CameraPosition) : super(cameraPosition)

    companion object {}

    constructor(cameraPosition: com.huawei.hms.maps.model.CameraPosition) : super(cameraPosition)

    /**
     * The as cast throws ClassCastException if the wrapper holds the other SDK's object.
     */
    val huaweiInstance: com.huawei.hms.maps.model.CameraPosition
        get() = getInstance() as com.huawei.hms.maps.model.CameraPosition
    val googleInstance: com.google.android.gms.maps.model.CameraPosition
        get() = getInstance() as com.google.android.gms.maps.model.CameraPosition

    val target: LatLng
        get() = MobileServicesSelector.select({
            // A new LatLng wrapper is built on each read of target.
            LatLng(huaweiInstance.target)
        }, {
            LatLng(googleInstance.target)
        })


    override fun equals(other: Any?): Boolean {
        // Another wrapper is compared by the position it wraps
        val compared = (other as? CameraPosition)?.getInstance() ?: other
        return MobileServicesSelector.select({
            huaweiInstance == compared
        }, {
            googleInstance == compared
        })
    }

    val zoom: Float
        get() = MobileServicesSelector.select({ huaweiInstance.zoom }, { googleInstance.zoom })

    /**
     * Hashes the wrapped object, so wrappers that equals treats as equal also hash alike.
     */
    override fun hashCode(): Int {
        return MobileServicesSelector.select({
            huaweiInstance.hashCode()
        }, {
            googleInstance.hashCode()
        })
    }
}
