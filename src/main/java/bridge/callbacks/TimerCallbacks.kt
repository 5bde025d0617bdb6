/*
 * Receives idle-callback frame times, batches of timer IDs to call, and time-drift warnings.
 */
package bridge.callbacks

import com.facebook.react.bridge.WritableArray

interface TimerCallbacks {
    fun callIdleCallbacks(frameTime: Double)

    fun callTimers(timerIDs: WritableArray)

    fun emitTimeDriftWarning(warningMessage: String)
}
