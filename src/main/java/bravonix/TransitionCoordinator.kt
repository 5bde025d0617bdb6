package bravonix

import kotlinx.coroutines.delay

/**
 * Lets a new connection request wait while the connection is between states: stopped but not yet
 * idle (a disconnect still running).
 */
class TransitionCoordinator(
    private val isIdle: () -> Boolean,
    private val isStarted: () -> Boolean,
    stop: suspend () -> Unit,
    startConnection: suspend () -> Unit,
    notifySessionStarted: () -> Unit,
    createConnectResult: (Boolean, String?, String?) -> ConnectResult,
) {
    /** Polls every 100 ms, for about 30 seconds at most, as BravoNix's own waits do. */
    suspend fun awaitTransition() {
        for (i in 0..300) {
            if (isIdle() || isStarted()) {
                return
            }
            delay(100)
        }
    }
}
