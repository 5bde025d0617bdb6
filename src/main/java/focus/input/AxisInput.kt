/*
 * Holds one analog axis reading, clamped to [-1, 1] with magnitudes under 0.5 snapped to zero,
 * plus a repeat count. Callers pass raw readings to updateValue, read the direction flags, and
 * advance the count with incrementRepeat. The count resets only when the value returns to zero.
 */
package focus.input

import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class AxisInput {
    private var value = 0f
    private var repeatCount = 0

    private var loggingEnabled = false

    private fun applyDeadZone(value: Float) : Float
    {
        val normalisedValue = max(-1.0f, min(1.0f, value))
        // For example, 1.4 clamps to 1.0, while -0.3 falls inside the dead zone and becomes 0.
        return if (abs(normalisedValue) < 0.5f) 0f else normalisedValue
    }

    val isPositive: Boolean
        get() = value > 0f

    val isCentered: Boolean
        get() = value == 0f

    val isNegative: Boolean
        get() = value < 0f

    fun incrementRepeat(): Int
    {
        return ++repeatCount
    }

    fun updateValue(value: Float): Boolean
    {
        val newValue = applyDeadZone(value)
        val oldValue = this.value
        this.value = newValue
        // Returns true only when the dead-zoned value changed, so jitter inside one zone reports
        // no change.
        return if (newValue != oldValue) {
            if (newValue == 0f) {
                repeatCount = 0
            }
            if (loggingEnabled) {
                Log.d(
                    "PSMControllerAxisInput",
                    "oldValue: $oldValue, newValue: $newValue, repeat: $repeatCount"
                )
            }
            true
        } else {
            if (loggingEnabled) {
                Log.d(
                    "PSMControllerAxisInput",
                    "oldValue: $oldValue, newValue: $newValue, repeat: $repeatCount"
                )
            }
            false
        }
    }
}
