/*
 * Lets React Native scripts turn the proximity screen-off wake lock on and off through a module
 * named "ProximitySensor". One wake lock is created when the module is built, and activate and
 * deactivate acquire or release it. While it is held, the system blanks the screen when something
 * covers the sensor. Each call resolves its promise with null, or rejects it with the caught
 * exception.
 */
package com.ralverio.proximitysensor

import android.content.Context
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ProximitySensorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "psapp:proximity-sensor")

    override fun getName(): String {
        return "ProximitySensor"
    }

    @ReactMethod
    fun activate(promise: Promise) {
        try {
            // Wake locks are reference-counted by default, so skipping the acquire when the lock
            // is already held means a single deactivate always undoes any number of activate
            // calls.
            if (wakeLock.isHeld.not()) {
                wakeLock.acquire()
            }
            promise.resolve(null)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }

    @ReactMethod
    fun deactivate(promise: Promise) {
        try {
            // Checking isHeld first lets deactivate be called when the lock was never acquired,
            // since releasing an unheld lock throws.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            promise.resolve(null)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }
}
