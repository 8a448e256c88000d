package pl.obsalix.msb.messaging

import com.jaltevik.CloudMessagingListener
import com.jaltevik.CloudMessagingService
import com.jaltevik.GmsCloudMessagingService
import com.jaltevik.HmsCloudMessagingService
import com.jaltevik.MobileServicesSelector

object CloudMessagingServicesBridge {

    /**
     * Chosen once, when the object is first initialized.
     */
    val service: CloudMessagingService = MobileServicesSelector.select(
        { HmsCloudMessagingService },
        { GmsCloudMessagingService }
    )

    /**
     * The listener set on the chosen service, or null when none is set.
     */
    fun getMessagingService(): CloudMessagingListener? {
        return service.listener
    }
}
