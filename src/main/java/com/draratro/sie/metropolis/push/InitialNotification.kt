/*
 * Reads the extras of the current activity's launch intent and hands a filtered copy to React
 * Native. Both the promise-based bridge method and the static `get` go through
 * `buildInitialNotification`. That method copies only four known keys into a fresh Bundle and
 * converts the result to a WritableMap.
 */
package com.draratro.sie.metropolis.push

import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class InitialNotification(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "InitialNotification"
    }

    @ReactMethod
    fun get(promise: Promise) {
        promise.resolve(buildInitialNotification(reactApplicationContext))
    }

    companion object {
        @JvmStatic
        fun get(context: ReactApplicationContext): WritableMap {
            return buildInitialNotification(context)
        }

        fun buildInitialNotification(context: ReactApplicationContext): WritableMap {
            val bundle = Bundle()
            // Values of any type other than Int are skipped silently, so a key with a wrong type
            // is simply absent from the result.
            val typeInt: (String,Any?)->Unit = { k,v -> if (v is Int)
                bundle.putInt(k, v)
            }
            // A nested bundle is kept only if `Arguments.fromBundle` can convert it, and
            // conversion failures are swallowed, so the final conversion on the whole bundle does
            // not fail on this bundle.
            val typeBundle: (String,Any?)->Unit = { k,v -> if (v is Bundle) {
                try { Arguments.fromBundle(v); bundle.putBundle(k, v) } catch (e: Exception) { }
            } }
            val payload = mapOf<String, (String,Any?)->Unit>(
                Pair("notification_id", typeInt),
                Pair("notifee_event_type", typeInt),
                Pair("notification", typeBundle), //notification payload
                Pair("pressAction", typeBundle)
            )
            // With no current activity or no extras, the result is an empty map rather than null.
            val intent: Intent? = context.currentActivity?.intent
            intent?.extras?.let { extras -> extras.keySet().forEach {
                // Keys outside `payload` are ignored.
                payload[it]?.invoke(it, extras.get(it))
            } }
            return Arguments.fromBundle(bundle)
        }
    }
}
