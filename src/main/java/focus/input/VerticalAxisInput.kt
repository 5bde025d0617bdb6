package focus.input

import android.view.KeyEvent

class VerticalAxisInput : AxisInput() {
    /**
     * A centred input is not positive, so it yields UP; positive means DOWN.
     */
    val keyCode: Int
        /**
         * The D-pad keycode matching the direction of this input.
         *
         * @return D-pad keycode.
         */
        get() = if (isPositive) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP
}
