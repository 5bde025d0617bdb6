/*
 * Closes the system notification drawer by broadcasting `ACTION_CLOSE_SYSTEM_DIALOGS`, callable
 * from JavaScript or from native code. On Android S and later the call does nothing.
 */
package com.draratro.sie.metropolis.push

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Suppresses the warning for the deprecated close-dialogs intent action.
 */
@Suppress("DEPRECATION")
class NotificationDrawer(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "NotificationDrawer"
    }

    @ReactMethod
    fun close() {
        closeSystemDialogs(reactApplicationContext)
    }

    companion object {
        /**
         * Lets Java call `NotificationDrawer.close(context)` without going through `Companion`.
         */
        @JvmStatic
        fun close(context: Context)
        {
            closeSystemDialogs(context)
        }
        fun closeSystemDialogs(context: Context) {
            // For pre-S devices we can still use the system call directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        }
    }
}
