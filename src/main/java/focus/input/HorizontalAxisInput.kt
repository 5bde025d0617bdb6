package focus.input

import android.view.KeyEvent

class HorizontalAxisInput : AxisInput() {
    /**
     * A centred input is not positive, so it yields LEFT.
     */
    val keyCode: Int
        /**
         * The D-pad keycode matching the direction of this input.
         *
         * @return D-pad keycode.
         */
        get() = if (isPositive) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
}
