// Stand-in for the game-controller input library's event entry (outside code this repository does
// not have). It takes key and motion events from gamepads and joysticks, names their buttons and
// sets those buttons' states on ControllerHub's controllers, whose listeners (PSMFocusManager's)
// act on them. Events from a keyboard, a touch screen or a mouse are not taken: Android handles them.
package gamepad.controller

import android.content.Context
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

class GameControllerManager private constructor() {
    companion object {
        @JvmStatic
        val instance = GameControllerManager()

        internal val BUTTON_NAMES = listOf(
            "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT",
            "LEFT_STICK_UP", "LEFT_STICK_DOWN", "LEFT_STICK_LEFT", "LEFT_STICK_RIGHT",
            "A_OR_CROSS", "B_OR_CIRCLE", "X_OR_SQUARE", "Y_OR_TRIANGLE",
            "LEFT_SHOULDER", "RIGHT_SHOULDER", "LEFT_TRIGGER", "RIGHT_TRIGGER",
            "LEFT_THUMBSTICK_BUTTON", "RIGHT_THUMBSTICK_BUTTON", "MENU", "OPTIONS", "HOME"
        )

        private val KEY_BUTTONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to "DPAD_UP",
            KeyEvent.KEYCODE_DPAD_DOWN to "DPAD_DOWN",
            KeyEvent.KEYCODE_DPAD_LEFT to "DPAD_LEFT",
            KeyEvent.KEYCODE_DPAD_RIGHT to "DPAD_RIGHT",
            KeyEvent.KEYCODE_BUTTON_A to "A_OR_CROSS",
            KeyEvent.KEYCODE_BUTTON_B to "B_OR_CIRCLE",
            KeyEvent.KEYCODE_BUTTON_X to "X_OR_SQUARE",
            KeyEvent.KEYCODE_BUTTON_Y to "Y_OR_TRIANGLE",
            KeyEvent.KEYCODE_BUTTON_L1 to "LEFT_SHOULDER",
            KeyEvent.KEYCODE_BUTTON_R1 to "RIGHT_SHOULDER",
            KeyEvent.KEYCODE_BUTTON_L2 to "LEFT_TRIGGER",
            KeyEvent.KEYCODE_BUTTON_R2 to "RIGHT_TRIGGER",
            KeyEvent.KEYCODE_BUTTON_THUMBL to "LEFT_THUMBSTICK_BUTTON",
            KeyEvent.KEYCODE_BUTTON_THUMBR to "RIGHT_THUMBSTICK_BUTTON",
            KeyEvent.KEYCODE_BUTTON_START to "MENU",
            KeyEvent.KEYCODE_BUTTON_SELECT to "OPTIONS",
            KeyEvent.KEYCODE_BUTTON_MODE to "HOME"
        )

        private var enabled = true

        /** Starts following the connected controllers. */
        @JvmStatic
        fun register(context: Context) {
            ControllerHub.start(context.applicationContext)
        }

        /** While disabled no event is taken: all go on to Android. */
        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }

    private fun fromController(event: InputEvent) =
        enabled && (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK))

    /** Takes a gamepad's stick and hat motion as the LEFT_STICK_* and DPAD_* buttons. */
    fun dispatchMotionEvent(event: MotionEvent): Boolean {
        if (!fromController(event)) return false
        val buttons = ControllerHub.controllerFor(event.deviceId)?.buttonMapping?.buttons ?: return false
        val x = event.getAxisValue(MotionEvent.AXIS_X)
        val y = event.getAxisValue(MotionEvent.AXIS_Y)
        val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        buttons["LEFT_STICK_LEFT"]?.update(maxOf(-x, 0f))
        buttons["LEFT_STICK_RIGHT"]?.update(maxOf(x, 0f))
        buttons["LEFT_STICK_UP"]?.update(maxOf(-y, 0f))
        buttons["LEFT_STICK_DOWN"]?.update(maxOf(y, 0f))
        buttons["DPAD_LEFT"]?.update(maxOf(-hatX, 0f))
        buttons["DPAD_RIGHT"]?.update(maxOf(hatX, 0f))
        buttons["DPAD_UP"]?.update(maxOf(-hatY, 0f))
        buttons["DPAD_DOWN"]?.update(maxOf(hatY, 0f))
        return true
    }

    /** Takes a gamepad's button: pressed on ACTION_DOWN, released on ACTION_UP. */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!fromController(event)) return false
        val name = KEY_BUTTONS[event.keyCode] ?: return false
        val state = ControllerHub.controllerFor(event.deviceId)?.buttonMapping?.buttons?.get(name) ?: return false
        state.update(if (event.action == KeyEvent.ACTION_DOWN) 1f else 0f)
        return true
    }

    fun getButtonName(keyCode: Int): String? =
        KEY_BUTTONS[keyCode] ?: KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
}
