/*
 * Lets a React view take over gamepad input while enabled: it requests focus, tells
 * ControllerInterceptorActivity to stop intercepting, and blocks Android's focus search.
 * dispatchKeyEvent then splits keys between GameControllerManager and the view tree, using a
 * button-name allow-list and a record of the presses it saw. Right-stick motion (AXIS_Z and
 * AXIS_RZ) becomes synthetic key presses through two axis trackers. Detaching hands interception
 * back to the activity.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.facebook.react.views.view.ReactViewGroup
import focus.input.HorizontalAxisInput
import focus.input.VerticalAxisInput
import gamepad.controller.GameControllerManager

class ControllerInterceptorView(context: Context) : ReactViewGroup(context) {
    // props
    private var loggingEnabled = false
    /**
     * Acts only on a real change. Clearing pressedKeys means the release of a button pressed
     * before the switch is unmatched, so it goes to the manager.
     */
    var enabled = false
        internal set(newEnabled) {
            if (field != newEnabled) {
                field = newEnabled
                if (field) {
                    requestFocus()
                }

                pressedKeys.clear()
                updateControllerFocus(field)
            }
        }
    var filterMotionEvents = false
        internal set
    var buttonAllowList: Array<String>? = null
        internal set

    /**
     * Maps a key code to whether its press was seen here and its release not yet matched.
     */
    private val pressedKeys = mutableMapOf<Int, Boolean>()
    private val primaryAxis = HorizontalAxisInput()
    private val secondaryAxis = VerticalAxisInput()

    /**
     * Calls ViewGroup's dispatchKeyEvent rather than this class's override, so synthetic stick
     * keys skip the allow-list routing.
     */
    private fun dispatchFilteredKeyEvent(event: KeyEvent) {
        if (loggingEnabled) {
            Log.d("PSMControllerInterceptorView", "dispatchFilteredKeyEvent $event")
        }

        super.dispatchKeyEvent(event)
    }

    /**
     * Handles only ACTION_MOVE. The horizontal axis wins: the vertical one is read only if the
     * horizontal one sent no key event.
     */
    private fun handleAxisMotion(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_MOVE) return false

        var handled = false
        val previousPrimaryAxis = primaryAxis
        // Captured before updateValue, so that leaving center or a change of direction can be
        // detected afterward.
        val primaryWasCentered = primaryAxis.isCentered
        val previousPrimaryKeyCode = primaryAxis.keyCode

        val primary = event.getAxisValue(MotionEvent.AXIS_Z)
        if (primaryAxis.updateValue(primary)) {
            if (primaryAxis.isCentered) {
                dispatchFilteredKeyEvent(
                   KeyEvent(KeyEvent.ACTION_UP, primaryAxis.keyCode),
                )
                handled = true
            } else {
                // A press is sent only on leaving center or switching key code. Any other change
                // sends nothing and lets the vertical axis be checked.
                if (primaryWasCentered || previousPrimaryKeyCode != primaryAxis.keyCode) {
                    dispatchFilteredKeyEvent(
                        KeyEvent(event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, primaryAxis.keyCode, primaryAxis.incrementRepeat())
                    )
                    handled = true
                }
            }
        } else {
            // No change was reported. While the axis reads negative or positive, another
            // ACTION_DOWN with an incremented repeat count is sent, like a held key.
            if (primaryAxis.isNegative && previousPrimaryAxis.isNegative == primaryAxis.isNegative ||
                primaryAxis.isPositive && previousPrimaryAxis.isPositive == primaryAxis.isPositive) {
                dispatchFilteredKeyEvent(
                    KeyEvent(event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, primaryAxis.keyCode, primaryAxis.incrementRepeat())
                )
                handled = true
            }
        }

        if (handled) return true

        val previousSecondaryAxis = secondaryAxis
        val secondaryWasCentered = secondaryAxis.isCentered
        val previousSecondaryKeyCode = secondaryAxis.keyCode
        val secondary = event.getAxisValue(MotionEvent.AXIS_RZ)
        if (secondaryAxis.updateValue(secondary)) {
            if (secondaryAxis.isCentered) {
                dispatchFilteredKeyEvent(
                    KeyEvent(KeyEvent.ACTION_UP, secondaryAxis.keyCode),
                )
            } else {
                if (secondaryWasCentered || previousSecondaryKeyCode != secondaryAxis.keyCode) {
                    dispatchFilteredKeyEvent(
                        KeyEvent(event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, secondaryAxis.keyCode, secondaryAxis.incrementRepeat())
                    )
                } else {
                    // The value changed but the key stayed the same, so nothing is sent.
                    return false
                }
            }
            return true
        } else {
            if (secondaryAxis.isNegative && previousSecondaryAxis.isNegative == secondaryAxis.isNegative ||
                secondaryAxis.isPositive && previousSecondaryAxis.isPositive == secondaryAxis.isPositive) {
                dispatchFilteredKeyEvent(
                    KeyEvent(event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, secondaryAxis.keyCode, secondaryAxis.incrementRepeat())
                )
                return true
            }
            return false
        }
    }

    /**
     * Gives the activity the opposite of enabled, so only one of the two intercepts first.
     */
    private fun updateControllerFocus(enabled: Boolean) {
        PSMFocusManager.getInstance()?.resetPressedState()
        ControllerInterceptorActivity.setInterceptActive(!enabled)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (loggingEnabled) {
            Log.d("PSMControllerInterceptorView", "dispatchGenericMotionEvent $event")
        }
        // Motion reaches children only when the view is enabled and not filtering. Otherwise the
        // stick is turned into keys, and false is returned even if a key was sent.
        return if (!filterMotionEvents && enabled) {
            super.dispatchGenericMotionEvent(event)
        } else {
            handleAxisMotion(event)
            false
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!enabled) return false

        val buttonName = GameControllerManager.instance.getButtonName(event.keyCode)
        val isKeyDown = event.action == KeyEvent.ACTION_DOWN
        // isKeyUp is true only for a non-down event whose key has a recorded press. The record is
        // then cleared, so a duplicate release counts as unmatched.
        val isKeyUp = if (isKeyDown) {
            pressedKeys[event.keyCode] = true
            false
        } else {
            val isUp = pressedKeys[event.keyCode] ?: false
            if (isUp) {
                pressedKeys[event.keyCode] = false
            }
            isUp
        }

        // The manager gets allow-listed buttons and any event that is neither a down nor a matched
        // up, such as the release of a button held before enabling. Everything else goes through
        // normal view dispatch. A null allow-list matches nothing.
        return if (((buttonAllowList?.contains(buttonName)) == true) || (!isKeyDown && !isKeyUp)) {
            if (loggingEnabled) {
                Log.d("PSMControllerInterceptorView", "dispatchKeyEvent $event to CFM")
            }
            GameControllerManager.instance.dispatchKeyEvent(event)
        } else {
            if (loggingEnabled) {
                Log.d("PSMControllerInterceptorView", "dispatchKeyEvent $event to Android")
            }
            super.dispatchKeyEvent(event)
        }
    }

    override fun focusSearch(direction: Int): View? {
        // ignore regular focus search whenever controller navigation is enabled
        return if (enabled) {
            null
        } else {
            super.focusSearch(direction)
        }
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        // ignore regular focus search whenever controller navigation is enabled
        return if (enabled) {
            null
        } else {
            super.focusSearch(focused, direction)
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // reset on attach
        updateControllerFocus(enabled)
    }

    /**
     * enabled keeps its value here, so on reattach onAttachedToWindow restores the activity flag
     * from it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // reset on detach
        updateControllerFocus(false)
    }
}
