/*
 * Routes Firebase Cloud Messaging callbacks into the listener held by
 * CloudMessagingServicesBridge, so app code handles them through CloudMessagingListener rather
 * than through Firebase types.
 */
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
            // With no listener set, the safe call drops the event after the base handler has run.
            CloudMessagingServicesBridge.getMessagingService()?.onDeletedMessages()

        }

        override fun onMessageReceived(
            message: RemoteMessage,
        ) {
            super.onMessageReceived(
                message
            )
            // Only the message's data payload map is passed on, so other RemoteMessage fields
            // never reach the listener.
            CloudMessagingServicesBridge.getMessagingService()?.onMessageReceived(message.data)

        }

        override fun onMessageSent(
            msgId: String,
        ) {
            super.onMessageSent(
                msgId
            )
            CloudMessagingServicesBridge.getMessagingService()?.onMessageSent(msgId)
        }

        override fun onNewToken(
            token: String,
        ) {
            super.onNewToken(
                token
            )
            // The token is forwarded unchanged, and storing it or sending it anywhere is left to
            // the listener.
            CloudMessagingServicesBridge.getMessagingService()?.onNewToken(token)
        }

        override fun onSendError(
            msgId: String,
            exception: Exception,
        ) {
            super.onSendError(
                msgId,
                exception
            )
            CloudMessagingServicesBridge.getMessagingService()?.onSendError(msgId, exception)
        }
}
