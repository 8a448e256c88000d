/*
 * Provides one singleton per push provider, and each holds its own nullable listener. A listener
 * set on one provider's object receives none of the other provider's events.
 */
package com.jaltevik

/**
 * A push-messaging service, with the listener its events go to.
 */
interface CloudMessagingService {
    var listener: CloudMessagingListener?
}

object GmsCloudMessagingService : CloudMessagingService {
    override var listener: CloudMessagingListener? = null
}

object HmsCloudMessagingService : CloudMessagingService {
    override var listener: CloudMessagingListener? = null
}
