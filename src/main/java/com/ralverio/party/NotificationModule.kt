/*
 * Passes voice chat notification state from a NativeNotification to React Native. At construction
 * it creates a NativeNotification with an observer and a dispatcher backed by a single thread. The
 * observer turns each state JSON string it receives into an event whose payload maps the event
 * name to that string.
 */
package com.ralverio.party

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ralverio.party.notification.NativeNotification
import com.ralverio.party.notification.NativeNotificationObserver

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher

import resources.Logger

/**
 * loadsNativeLibrary is passed unchanged to NativeNotification.
 */
class NotificationModule(reactContext: ReactApplicationContext, loadsNativeLibrary: Boolean = true) : ReactContextBaseJavaModule(reactContext) {
  private val nativeVoiceChatNotificationWrapper: NativeNotification

  override fun getName(): String {
    return "VoiceChatNotification"
  }

  private fun sendEvent(eventName: String, json: String?) {
    // Every received state JSON is logged in full at debug level.
    Logger.debug("eventName: $eventName, json: $json")
    val params = toWritableMap(eventName, json)
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
  }

  private fun toWritableMap(key: String, value: String?): WritableMap {
    val map: WritableMap = WritableNativeMap()
    map.putString(key, value)
    return map
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the native module.
   * The empty bodies let those calls succeed, and events are sent whether or not listeners exist.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  init {
    val telemetryReporter: NativeNotificationObserver = object : NativeNotificationObserver {
      override fun onReceiveNotification(stateJson: String?) {
             sendEvent("VOICE_CHAT_NOTIFICATION_EVENT_TYPE_RECEIVE", stateJson)
      }
    }
    // With one thread, the work submitted to this dispatcher runs one task at a time, in order.
    val executor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    nativeVoiceChatNotificationWrapper = NativeNotification(telemetryReporter, executor, loadsNativeLibrary)
  }
}
