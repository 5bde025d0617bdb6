package com.ralverio.party.notification

/*
 * The interface to observe the native notification.
 */
interface NativeNotificationObserver {

    //  To be called when the native notification is received.
    fun onReceiveNotification(jsonText: String?)
}
