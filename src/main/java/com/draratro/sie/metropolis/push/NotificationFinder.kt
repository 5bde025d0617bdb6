/*
 * Gives JavaScript the app's active status-bar notifications, either all of them or those in one
 * group. Both paths read the list through the private getAll. Each notification becomes a map of
 * id, tag, its extras as data, and isGroupSummary. Reading the list does not reject: failures are
 * sent to telemetry and yield an empty list. Extras are converted key by key, skipping system keys
 * and reporting and leaving out values of unsupported types.
 */
package com.draratro.sie.metropolis.push

import android.app.NotificationManager
import android.content.Context
import android.os.BadParcelableException
import android.os.Bundle
import android.os.DeadObjectException
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.ralverio.telemetry.NativeTelemetryEventEmitter

class NotificationFinder(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private val TAG = NotificationFinder::class.java.simpleName
    }

    override fun getName() = "NotificationFinder"

    private fun bundleToMap(bundle: Bundle): WritableMap {
        val writableMap = Arguments.createMap()
        bundle.keySet().forEach { key ->
            // Avoid reserved system notification parameters
            if (key.startsWith("android.")) {
                return@forEach
            }

            val value = bundle.get(key)
            if (value == null) {
                writableMap.putNull(key)
                return@forEach
            }

            when {
                // Arrays are tested by class before the other branches, since they match none of
                // the is checks below.
                value.javaClass.isArray -> {
                    try {
                        writableMap.putArray(key, Arguments.fromArray(value))
                    } catch (e: IllegalArgumentException) {
                        // Unsupported element type: the key is omitted.
                    }
                }
                value is String -> {
                    writableMap.putString(key, value)
                }
                value is Number -> {
                    // Only Int keeps its integer type. Every other Number, such as a Long of 5,
                    // becomes the double 5.0.
                    if (value is Int) writableMap.putInt(key, value) else writableMap.putDouble(key, value.toDouble())
                }
                value is Boolean -> {
                    writableMap.putBoolean(key, value)
                }
                value is Bundle -> {
                    try {
                        writableMap.putMap(key, Arguments.fromBundle(value))
                    } catch (e: IllegalArgumentException) {
                        // Unsupported element type: the key is omitted.
                    }
                }
                value is List<*> -> {
                    try {
                        writableMap.putArray(key, Arguments.fromList(value))
                    } catch (e: IllegalArgumentException) {
                        // Unsupported element type: the key is omitted.
                    }
                }
                else -> {
                    // Any other type, for example a Parcelable that is not a Bundle, is reported
                    // as an info-level error, and its key is absent from the map.
                    NativeTelemetryEventEmitter(reactApplicationContext).sendApplicationError(
                        mapOf(
                            "severity" to "info",
                            "errorMessage" to "NotificationFinder.bundleToMap non-serializable types: ${value::class.java}",
                        ),
                    )
                }
            }
        }
        return writableMap
    }

    private fun getAll(): Array<StatusBarNotification> {
        val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The system call can fail when the notification service has died or a notification cannot
        // be unparcelled. Each case is reported with its own type label, and an empty array is
        // returned so callers still resolve normally.
        return try {
            notificationManager.activeNotifications
        } catch (deadObjectException: DeadObjectException) {
            sendActiveNotificationsFetchError("DeadObjectException", deadObjectException)
            emptyArray()
        } catch (badParcelableException: BadParcelableException) {
            sendActiveNotificationsFetchError("BadParcelableException", badParcelableException)
            emptyArray()
        } catch (ex: Exception) {
            sendActiveNotificationsFetchError("Exception", ex)
            emptyArray()
        }
    }

    private fun notificationToWritableMap(notification: StatusBarNotification): WritableMap {
        val map = Arguments.createMap()
        map.putInt("id", notification.id)
        map.putString("tag", notification.tag)
        // data is only set when the notification and its extras exist, so JavaScript must treat it
        // as optional.
        notification.notification?.let {
            it.extras?.let { extras ->
                val data = bundleToMap(extras)
                map.putMap("data", data)
            }
        }
        map.putBoolean("isGroupSummary", NotificationCompat.isGroupSummary(notification.notification))
        return map
    }

    private fun notificationsToWriteableArray(notifications: Array<StatusBarNotification>): WritableArray {
        val notificationAray = Arguments.createArray()
        notifications.forEach {
            notificationAray.pushMap(notificationToWritableMap(it))
        }
        return notificationAray
    }

    private fun sendActiveNotificationsFetchError(
        type: String,
        exception: Exception,
    ) {
        NativeTelemetryEventEmitter(reactApplicationContext).sendApplicationError(
            mapOf(
                "severity" to "info",
                "errorMessage" to "NotificationFinder.getActiveNotifications failed. $type - ${exception.message}",
            ),
        )
    }

    @ReactMethod
    fun findGroup(
        groupId: String,
        promise: Promise,
    ) {
        // A notification outside any group has a null group, which never equals groupId, so it is
        // never matched.
        val grouped = getAll().filter { it.notification.group == groupId }
        // No match resolves with null rather than an empty group object.
        if (grouped.isEmpty()) {
            promise.resolve(null)
            return
        }
        // The result repeats groupId as id next to the matching notifications, kept in the order
        // the system returned them.
        val result =
            Arguments.createMap().also {
                it.putString("id", groupId)
                it.putArray("notifications", notificationsToWriteableArray(grouped.toTypedArray()))
            }
        promise.resolve(result)
    }

    @ReactMethod
    fun getAll(promise: Promise) {
        // This public overload wraps the private getAll, so a failed read resolves with an empty
        // array instead of a rejection.
        promise.resolve(notificationsToWriteableArray(getAll()))
    }
}
