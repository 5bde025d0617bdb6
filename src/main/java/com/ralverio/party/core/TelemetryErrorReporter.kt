/*
 * Forwards voice-chat application errors and network errors to a telemetry emitter as string-keyed
 * maps. init must run first; until then emitter is null and both report methods silently do
 * nothing. Network reports add an error type derived from the HTTP status and a local timestamp
 * under testCaseId. They include the PSN error code only when one is given.
 */
package com.ralverio.party.core

import com.facebook.react.bridge.ReactApplicationContext
import com.ralverio.telemetry.NativeTelemetryEventEmitter
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object TelemetryErrorReporter {

    private var emitter: NativeTelemetryEventEmitter? = null

    /**
     * For example, 503 maps to server error and 404 to client error. Any status from 200 to 399
     * gives an empty type, and anything outside 200..599, such as 0 or -1, counts as connectivity.
     */
    private fun httpStatusToErrorType(httpStatusCode: Int): String = when (httpStatusCode) {
        in 500..599 -> "Server error (5xx)"
        in 400..499 -> "Client error (4xx)"
        in 200..399 -> ""
        else -> "Connectivity"
    }

    fun reportApplicationError(errorMessage: String, severity: String) {
        emitter?.sendApplicationError(
            mutableMapOf<String, Any>(
                "errorMessage" to errorMessage,
                "severity" to severity,
                "mobileFeatureArea" to "voice chat"
            )
        )
    }

    fun reportNetworkError(
        apiUrl: String,
        method: String,
        httpStatusCode: Int,
        psnErrorCode: Int?,
        errorMessage: String,
        severity: String
    ) {
        emitter?.let { e ->
            val testCaseId = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
            val eventMap = mutableMapOf<String, Any>(
                "apiUrl" to apiUrl,
                "httpRequestMethod" to method,
                "httpErrorCode" to httpStatusCode.toString(),
                "errorType" to httpStatusToErrorType(httpStatusCode),
                "errorMessage" to errorMessage,
                "severity" to severity,
                "mobileFeatureArea" to "voice chat",
                "testCaseId" to testCaseId
            )
            if (psnErrorCode != null) {
                eventMap["psnErrorCode"] = psnErrorCode.toString()
            }
            e.sendNetworkError(eventMap)
        }
    }

    fun init(
        reactContext: ReactApplicationContext,
    ) {
        // Calling init again replaces the emitter, so later reports go to the new one.
        emitter = NativeTelemetryEventEmitter(reactContext)
    }
}
