/*
 * Wraps the PushManager singleton in suspend calls that return status codes. initialize configures
 * the manager once, and start installs callbacks on one shared listener and resumes on the first
 * connect or failure. After a connection, a disconnect starts a one-shot session timer that calls
 * the caller's timeout callback unless a reconnect stops it first. stop clears that callback,
 * stops the timer and resumes when the manager reports the disconnect.
 */
package com.ralverio.party.core.session

import android.content.Context
import android.os.Build

import com.ralverio.party.LogUtil
import com.ralverio.party.core.NativeTelemetryService
import com.draratro.sie.np.android.websocket.client.PushConnectionListener
import com.draratro.sie.np.android.websocket.client.PushManager
import com.draratro.sie.np.android.websocket.client.PushManagerConfig
import com.draratro.sie.np.android.websocket.client.WebSocketClientException

import bg.AppVersionProvider

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object PushManagerWrapper {

    /**
     * Forwards PushManager events to replaceable lambdas, each a no-op by default, so events
     * arriving between phases are logged and dropped.
     */
    internal class InnerPushConnectionListener : PushConnectionListener {
        var onConnectedCallback: () -> Unit = {}
        var onConnectionFailedCallback: (Throwable) -> Unit = {}
        var onDisconnectedCallback: (Throwable?) -> Unit = {}

        override fun onConnected() {
            LogUtil.d("called.")
            onConnectedCallback()
        }

        override fun onConnectionFailed(error: Throwable) {
            LogUtil.d("called. $error")
            onConnectionFailedCallback(error)
        }

        /**
         * Always asks for a reconnect, whatever the status code or cause.
         */
        override fun shouldTryReconnect(statusCode: Int, cause: Throwable?): Boolean {
            LogUtil.d("called. statusCode: $statusCode, error: $cause")
            return true
        }

        override fun onDisconnected(cause: Throwable?) {
            LogUtil.d("called. $cause")
            onDisconnectedCallback(cause)
        }
    }

    /**
     * Lets only the first initialize call configure the manager.
     */
    private var initialized = false
    /**
     * start resumes with this when connecting fails or throws, and with 0 on success.
     */
    private const val PUSH_CLUSTER_CONNECTION_ERROR = -1000

    /**
     * start and stop reassign this one instance's callbacks rather than registering new listeners.
     */
    private val pushConnectionListener = InnerPushConnectionListener()

    // masks the value of the "ssl=" parameter in the message
    fun normalizeErrorMessage(message: String?) : String {
        val normalizedMessage = message.toString()
        // A null message becomes "null"; the class [0-z] spans ASCII '0' to 'z', so "ssl=0x7f3a:"
        // becomes "ssl=omitted:".
        return normalizedMessage.replace(Regex("ssl=[0-z]+:"),"ssl=omitted:")
    }

    @Suppress("FunctionName")
    fun startSessionTimer() {
        // A pending countdown is kept, so repeated disconnects do not restart it.
        if (sessionTimeoutTimer != null) {
            return
        }
        val serverPresenceTimeout = PushManager.getInstance().serverPresenceTimeout
        LogUtil.d("start SessionTimeoutTimer. serverPresenceTimeout = $serverPresenceTimeout")
        Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // The task cancels itself on its first run, so despite the period it fires
                    // once, after serverPresenceTimeout milliseconds.
                    cancel()
                    LogUtil.d("session timeout")
                    sessionTimeoutCallback?.invoke()
                    sessionTimeoutTimer = null
                    // Later disconnects are ignored until start installs a new handler.
                    pushConnectionListener.onDisconnectedCallback = {}
                }
            }, serverPresenceTimeout, serverPresenceTimeout)
            sessionTimeoutTimer = this
        }
    }

    @Suppress("FunctionName")
    fun stopSessionTimer() {
        sessionTimeoutTimer?.let {
            it.cancel()
            LogUtil.d("SessionTimeoutTimer is stopped.")
            sessionTimeoutTimer = null
        }
    }

    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        val appVersion = AppVersionProvider(context).appVersion
        val osVersion = Build.VERSION.RELEASE
        LogUtil.d("appVersion: $appVersion, osVersion: $osVersion")
        val config = PushManagerConfig(
            NvWebSocketProxy::class.java,
            appVersion,
            osVersion,
            30000
        )
        PushManager.getInstance().initialize(config)
        initialized = true
    }

    suspend fun start(
        sessionTimeoutCallback: () -> Unit
    ): Int = suspendCoroutine { continuation ->
        this@PushManagerWrapper.sessionTimeoutCallback = sessionTimeoutCallback
        try {
            // Disarms both start callbacks so the continuation is resumed only once. The
            // disconnect handler it installs reports telemetry, starts the session timer and
            // rearms onConnected so a reconnect stops that timer.
            pushConnectionListener.onConnectedCallback = {
                pushConnectionListener.onConnectedCallback = {}
                pushConnectionListener.onConnectionFailedCallback = {}
                pushConnectionListener.onDisconnectedCallback = { cause: Throwable? ->

                    var message = normalizeErrorMessage(cause?.message)
                    NativeTelemetryService.sendNetworkErrorEvent(
                        "pushcl", "",
                        0, "Disconnected: $message", "normal"
                    )
                    startSessionTimer()

                    pushConnectionListener.onConnectedCallback = {
                        LogUtil.d("reconnected.")
                        stopSessionTimer()
                    }
                }

                continuation.resume(0)
            }

            // Also disarms both callbacks before resuming, for the same single-resume reason.
            pushConnectionListener.onConnectionFailedCallback = { cause: Throwable ->
                pushConnectionListener.onConnectedCallback = {}
                pushConnectionListener.onConnectionFailedCallback = {}

                var message = normalizeErrorMessage(cause.message)
                if (cause is WebSocketClientException) {
                    // Only WebSocketClientException carries status and error codes to append.
                    message += (", statusCode=${cause.statusCode}" + ", errorCode=${cause.errorCode}")
                }
                NativeTelemetryService.sendNetworkErrorEvent(
                    "pushcl", "",
                    0, "Connection failed: $message", "major"
                )
                continuation.resume(PUSH_CLUSTER_CONNECTION_ERROR)
            }

            // Registered last so the callbacks are in place before any event arrives.
            PushManager.getInstance().addListener(pushConnectionListener)
        } catch (e: Exception) {
            LogUtil.e(e)
            // A setup exception resumes with the same code as a failed connection.
            continuation.resume(PUSH_CLUSTER_CONNECTION_ERROR)
        }
    }

    /**
     * Set by start and cleared by stop; the timer task invokes it on timeout.
     */
    private var sessionTimeoutCallback: (() -> Unit)? = null
    /**
     * Non-null only while a countdown is pending.
     */
    private var sessionTimeoutTimer: Timer? = null

    suspend fun stop() = suspendCoroutine<Int> { continuation ->
        try {
            sessionTimeoutCallback = null
            stopSessionTimer()
            // Resumes with 0 only once the manager reports the disconnect; this replaces the
            // handler that would start the session timer.
            pushConnectionListener.onDisconnectedCallback = {
                LogUtil.d("onDisconnectedCallback by PushManagerWrapper() is called.")
                continuation.resume(0)
            }
            PushManager.getInstance().disconnect()
        } catch (e: Exception) {
            LogUtil.e(e)
            // stop reports -1, unlike start's -1000.
            continuation.resume(-1)
        }
    }
}
