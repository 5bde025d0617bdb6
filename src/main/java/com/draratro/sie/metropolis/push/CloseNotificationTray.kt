/*
 * Exposes a React Native module whose close method lets JavaScript dismiss the notification tray
 * by broadcasting the system request to close dialogs.
 */
package com.draratro.sie.metropolis.push

import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Close notification tray by broadcasting a request to close system dialogs
 */
class CloseNotificationTray(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript looks the module up by this returned name.
   */
  override fun getName(): String {
    return "CloseNotificationTray"
  }

  @ReactMethod
  fun close() {
    val intent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    // Sent from the application context.
    reactApplicationContext.sendBroadcast(intent)
  }
}
