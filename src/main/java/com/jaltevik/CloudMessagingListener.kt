/*
 * Defines the callbacks through which either push provider's service delivers messages, token
 * changes, deletions and upstream send results.
 */
package com.jaltevik

/**
 * Receives the push-messaging events of Huawei's or Google's messaging service.
 */
interface CloudMessagingListener {
    fun onMessageReceived(data: Map<String, String>)

    fun onNewToken(token: String)

    fun onDeletedMessages()

    fun onMessageSent(msgId: String)

    fun onSendError(msgId: String, exception: Exception)
}
