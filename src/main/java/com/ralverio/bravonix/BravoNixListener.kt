/*
 * Connection callbacks whose empty defaults let implementers override only what they need.
 */
package com.ralverio.bravonix

interface BravoNixListener {
    fun onConnectionStatusChanged() {
    }

    fun onWebSocketMessageReceived(message: String) {
    }

    fun onSessionTimeoutTimerExpired() {
    }
}
