/*
 * Builds network-error telemetry events and forwards them to the React Native emitter.
 * setReactContext must run first. Until then, sendNetworkErrorEvent silently does nothing. Each
 * call turns the HTTP code into text and a coarse category, then sends one flat map.
 */
package com.ralverio.party.core

import com.facebook.react.bridge.ReactApplicationContext
import com.ralverio.telemetry.NativeTelemetryEventEmitter

object NativeTelemetryService {
    /**
     * Stays null until setReactContext is called. Each later call replaces the emitter.
     */
    private var nativeEmitter: NativeTelemetryEventEmitter? = null

    fun setReactContext(reactContext: ReactApplicationContext) {
        this.nativeEmitter = NativeTelemetryEventEmitter(reactContext)
    }

    fun sendNetworkErrorEvent(
        apiUrl: String,
        method: String,
        httpErrorCode: Int,
        errorMessage: String,
        severity: String = "major"
    ) {
        // Events are dropped, without error, while no emitter has been set.
        nativeEmitter?.also {
            val params: Map<String, Any> = mapOf(
                "apiUrl" to apiUrl,
                "httpRequestMethod" to method,
                "httpErrorCode" to httpErrorCode.toString(),
                "errorType" to toErrorType(httpErrorCode),
                "errorMessage" to errorMessage,
                "severity" to severity,
                "mobileFeatureArea" to "voice chat"
            )

            it.sendNetworkError(params)
        }
    }

    /**
     * The code is checked against ranges from top to bottom. For example, 503 gives "Server error
     * (5xx)", 302 gives an empty string, and 0 or -1 gives "Connectivity".
     */
    private fun toErrorType(httpErrorCode: Int): String = when {
        httpErrorCode in 200..399 -> ""
        httpErrorCode in 400..499 -> "Client error (4xx)"
        httpErrorCode in 500..599 -> "Server error (5xx)"
        else -> "Connectivity"
    }
}
