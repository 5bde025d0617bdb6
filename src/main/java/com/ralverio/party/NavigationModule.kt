/*
 * Forwards notification taps from native Android to React Native. An activity listener watches for
 * new intents, and when the intent's action is in partyActions it emits a tap event whose payload
 * maps the event name to an empty string. The listener is registered once, when the module is
 * built.
 */
package com.ralverio.party

import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NavigationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val partyActions = arrayOf(
    "com.ralverio.party.action.TAP_NOTIFICATION",
  )

  override fun getName(): String {
    return "PartyNavigation"
  }

  /**
   * Sends the event through the device event emitter. The payload is a one-entry map, for example
   * {"PARTY_EVENT_TYPE_FOREGROUND_SERVICE_NOTIFICATION_TAPPED": ""}.
   */
  private fun sendEvent(eventName: String, json: String?) {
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

  private val mActivityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onNewIntent(intent: Intent?) {
      super.onNewIntent(intent)
      if (intent != null) {
        val action = intent.action
        if (action != null && partyActions.contains(action)) {
          sendEvent(
            "PARTY_EVENT_TYPE_FOREGROUND_SERVICE_NOTIFICATION_TAPPED",
            ""
          )
        }
      }
    }
  }

  /**
   * This block must follow the listener property. Kotlin runs initializers in declaration order,
   * so the property would still be null if this block came first.
   */
  init {
    reactContext.addActivityEventListener(mActivityEventListener)
  }
}
