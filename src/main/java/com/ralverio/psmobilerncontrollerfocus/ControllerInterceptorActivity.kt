/*
 * Routes gamepad key and generic motion events either to GameControllerManager first or to
 * Android's normal dispatch first, depending on a single flag in the companion object.
 * ControllerInterceptorView clears that flag while it is enabled and sets it again when it is
 * disabled or detached, so the activity and that view take turns being the first handler.
 * Whichever side is asked first, the other is the fallback when it returns false.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import com.facebook.react.ReactActivity
import gamepad.controller.GameControllerManager

open class ControllerInterceptorActivity : ReactActivity() {
    companion object {
        /**
         * Starts true, so the manager gets the first chance at events until a view turns
         * interception off; the flag is shared by every instance of this activity.
         */
        private var interceptActive = true

        fun setInterceptActive(active: Boolean) {
            interceptActive = active
        }
    }

    private var loggingEnabled = false

    override fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
        // A null event reaches neither handler.
        if (ev == null) return false

        return if (interceptActive) {
            // The || means Android only sees the motion event when the manager returns false.
            GameControllerManager.instance.dispatchMotionEvent(ev) || super.dispatchGenericMotionEvent(ev)
        } else {
            super.dispatchGenericMotionEvent(ev)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (interceptActive) {
            if (loggingEnabled) {
                Log.d("PSMControllerInterceptorReactActivity", "dispatching to CFM: $event")
            }
            val keyEventHandled = GameControllerManager.instance.dispatchKeyEvent(event)

            if (keyEventHandled) {
                if (loggingEnabled) {
                    Log.d("PSMControllerInterceptorReactActivity", "success!")
                }
                true
            } else {
                if (loggingEnabled) {
                    Log.d("PSMControllerInterceptorReactActivity", "failed. Falling back to Android: ${event.keyCode}")
                }
                super.dispatchKeyEvent(event)
            }
        } else {
            if (loggingEnabled) {
                Log.d("PSMControllerInterceptorReactActivity", "dispatching to Android: $event")
            }

            val keyEventHandled = super.dispatchKeyEvent(event)

            if (keyEventHandled) {
                if (loggingEnabled) {
                    Log.d("PSMControllerInterceptorReactActivity", "success!")
                }
                true
            } else {
                if (loggingEnabled) {
                    Log.d("PSMControllerInterceptorReactActivity", "failed.  falling back to CFM: ${event.keyCode}")
                }
                // In this mode the manager's result is what the activity reports.
                GameControllerManager.instance.dispatchKeyEvent(event)
            }
        }
    }
}
