// Stand-in for the game-controller input library (a device layer this repository does not have).
// With no controller framework, the manager consumes no event: Android's dispatch handles them all.
package gamepad.controller

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent

class GameControllerManager private constructor() {
    companion object {
        @JvmStatic
        val instance = GameControllerManager()

        @JvmStatic
        fun register(context: Context) {}

        @JvmStatic
        fun setEnabled(enabled: Boolean) {}
    }

    fun dispatchMotionEvent(event: MotionEvent): Boolean = false

    fun dispatchKeyEvent(event: KeyEvent): Boolean = false

    fun getButtonName(keyCode: Int): String? = KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
}
