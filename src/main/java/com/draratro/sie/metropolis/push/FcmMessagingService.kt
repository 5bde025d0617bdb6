/*
 * Filters incoming Firebase messages before the React Native Firebase handler sees them.
 */
package com.draratro.sie.metropolis.push

import android.util.Log

import com.google.firebase.messaging.RemoteMessage

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService

class FcmMessagingService : ReactNativeFirebaseMessagingService() {
    companion object {
        private val TAG = FcmMessagingService::class.java.simpleName
    }

    private fun hasNidParam(remoteMessage: RemoteMessage): Boolean = remoteMessage.data["nparam"]?.contains("\"nid\":") ?: false

    private fun hasNidKey(remoteMessage: RemoteMessage): Boolean = remoteMessage.data["NID"] != null

    private fun isNidMessage(remoteMessage: RemoteMessage): Boolean = hasNidKey(remoteMessage)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived")
        // Only messages that have no NID key and whose nparam text contains the literal "nid":
        // field reach the parent handler. All other messages are dropped after logging.
        if (!isNidMessage(remoteMessage) && hasNidParam(remoteMessage)) {
            super.onMessageReceived(remoteMessage)
        }
    }
}
