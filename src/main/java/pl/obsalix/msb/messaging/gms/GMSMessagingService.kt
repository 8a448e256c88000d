package pl.obsalix.msb.messaging.gms

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import pl.obsalix.msb.messaging.CloudMessagingServicesBridge

/**
 * Firebase delivers messaging callbacks here. Each override runs the base implementation first,
 * then asks the bridge for a listener.
 */
class GMSMessagingService : FirebaseMessagingService() {
        override fun onDeletedMessages() {
            super.onDeletedMessages()
            CloudMessagingServicesBridge.getMessagingService()

        }

        override fun onMessageReceived(
            p0: RemoteMessage,
        ) {
            // Keeps FirebaseMessagingService's default handling before this class does anything.
            super.onMessageReceived(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()

        }

        override fun onMessageSent(
            p0: String,
        ) {
            super.onMessageSent(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()
        }

        override fun onNewToken(
            p0: String,
        ) {
            // The base implementation still runs for every refreshed token.
            super.onNewToken(
                p0
            )
            CloudMessagingServicesBridge.getMessagingService()
        }

        override fun onSendError(
            p0: String,
            p1: Exception,
        ) {
            super.onSendError(
                p0,
                p1
            )
            CloudMessagingServicesBridge.getMessagingService()
        }
}
