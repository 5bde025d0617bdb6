/*
 * React Native module that, when JavaScript calls start, checks the intent that launched the
 * current activity and re-sends it to notifee's receiver service. Only intents whose action is one
 * of the three listed notifee actions and that carry extras are forwarded; all others are ignored.
 */
package com.draratro.sie.metropolis.push

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NotificationService(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "NotificationService"
    }

    /**
     * Does nothing when no activity is current or the activity has no intent.
     */
    @ReactMethod fun start() {
        reactApplicationContext.currentActivity?.let { activity ->
            activity.intent?.let { intent -> forwardNotifeeIntent(activity, intent) }
        }
    }

    companion object {
        private const val notifeeReceiverService = "app.notifee.core.ReceiverService";
        private val notifeeActions = arrayOf("app.notifee.core.ReceiverService.DELETE_INTENT", "app.notifee.core.ReceiverService.PRESS_INTENT", "app.notifee.core.ReceiverService.ACTION_PRESS_INTENT");

        // Passes a notifee notification intent on to notifee's receiver service
        fun forwardNotifeeIntent(activity: Activity, intent: Intent) {
            val action = intent.action
            // Ordinary launch intents, with no action or any other action, stop here.
            if (action == null || !notifeeActions.contains(action)) return

            val extras = intent.extras ?: return;
            val forwardIntent = Intent();
            // An explicit component from the app's own package name and the fixed class name sends
            // the intent only to that service.
            forwardIntent.setComponent(ComponentName(activity.packageName, notifeeReceiverService));
            forwardIntent.action = action;
            forwardIntent.putExtras(extras);
            activity.startService(forwardIntent);
        }
    }
}
