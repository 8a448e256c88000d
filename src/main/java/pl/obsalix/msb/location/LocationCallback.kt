/*
 * Base class for location listeners. At construction, each instance builds a services-specific
 * adapter, chosen by MobileServicesSelector, that refers back to it. Location services register
 * that adapter instead of the instance itself.
 */
package pl.obsalix.msb.location

import android.os.Parcelable
import com.jaltevik.GmsLocationCallbackAdapter
import com.jaltevik.HmsLocationCallbackAdapter
import com.jaltevik.LocationAvailability
import com.jaltevik.LocationCallbackSource
import com.jaltevik.LocationResult
import com.jaltevik.MobileServicesSelector

open class LocationCallback {
    /**
     * Built once per instance, so the same adapter object is used for both registering and
     * removing updates.
     */
    internal val locationSource: LocationCallbackSource<out Parcelable, out Parcelable> =
        MobileServicesSelector.select({ HmsLocationCallbackAdapter(this) }, { GmsLocationCallbackAdapter(this) })

    /**
     * The base version does nothing; subclasses that receive results override it.
     */
    open fun onLocationResult(locationResult: LocationResult?) {
    }

    /**
     * Also a no-op by default, so subclasses only override what they need.
     */
    open fun onLocationAvailability(availability: LocationAvailability) {
    }
}
