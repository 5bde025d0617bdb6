/*
 * Supplies access tokens to the config layer by asking native code for one and returning a future.
 * fetchAccessToken creates a CompletableFuture, wraps it in an AccessTokenReceiver and passes that
 * to nativeGetAccessToken. Native code later calls accessTokenReceived on that receiver, which
 * completes the future.
 */
package com.ralverio.bravonix

import config.TokenProvider
import com.ralverio.telemetry.NativeTelemetryEventEmitter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class AuthConfig(private val nativeTelemetryEventEmitter: NativeTelemetryEventEmitter) : TokenProvider {
    /**
     * Holds the future for one request, since each fetchAccessToken call builds a fresh receiver.
     */
    class AccessTokenReceiver(private val nativeTelemetryEventEmitter: NativeTelemetryEventEmitter, private val future: CompletableFuture<String>) {
        // Called by the native object to pass the token
        fun accessTokenReceived(accessToken: String) {
            // An empty token is reported to telemetry at info severity but still completes the
            // future, so callers get an empty string rather than an exception.
            if (accessToken.isEmpty()) {
                nativeTelemetryEventEmitter.sendApplicationError(
                    mapOf(
                        "severity" to "info",
                        "mobileFeatureArea" to "core",
                        "errorMessage" to "failed to get access token"
                    )
                )
            }
            future.complete(accessToken)
        }
    }

    override fun fetchAccessToken(): Future<String> {
        return CompletableFuture<String>().also { future ->
            nativeGetAccessToken(AccessTokenReceiver(nativeTelemetryEventEmitter, future))
        }
    }

    override fun getRefreshToken(): Future<String> {
        TODO("Not yet implemented")
    }

    override fun getAuthCode(): Future<String> {
        TODO("Not yet implemented")
    }

    private external fun nativeGetAccessToken(receiver: AccessTokenReceiver)
}
