package pl.obsalix.msb.messaging.gms

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import pl.obsalix.msb.messaging.CloudMessagingServicesBridge

/**
 * Firebase delivers messaging callbacks here. Each override runs the base implementation first,
 * then hands the event on to the bridge's listener, if one is set.
 */
class GMSMessagingService : FirebaseMessagingService() {
        override fun onDeletedMessages() {
            super.onDeletedMessages()
            CloudMessagingServicesBridge.getMessagingService()?.onDeletedMessages()

        }

        override fun onMessageReceived(
            p0: RemoteMessage,
        ) {
            // Keeps FirebaseMessagingService's default handling before this class does anything.
            super.onMessageReceived(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()?.onMessageReceived(p0.data)

        }

        override fun onMessageSent(
            p0: String,
        ) {
            super.onMessageSent(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()?.onMessageSent(p0)
        }

        override fun onNewToken(
            p0: String,
        ) {
            // The base implementation still runs for every refreshed token.
            super.onNewToken(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()?.onNewToken(p0)
        }

        override fun onSendError(
            p0: String,
            p1: Exception,
        ) {
            super.onSendError(
                p0,
                p1
            )
            CloudMessagingServicesBridge.getMessagingService()?.onSendError(p0, p1)
        }
}
