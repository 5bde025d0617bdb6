/*
 * Bridges a Java WebSocket to native code. connect builds a fresh socket from a URL and JSON
 * headers, and connection events are forwarded to native functions through a pointer set with
 * setNativeObserverPtr. Events that arrive while that pointer is zero are only logged. lock
 * serializes pointer updates against event forwarding, so a pointer change never lands in the
 * middle of a callback. Data frames and pongs are logged but not forwarded.
 */
package com.ralverio.party.signalingclient

import com.google.gson.Gson
import java.lang.reflect.Type
import react.websocket.NvWebSocketClient
import react.websocket.WebSocketClient as WebSocket
import react.websocket.WebSocketObserver
import resources.Logger

class WebSocketClient : WebSocketObserver {
    private var ptr: Long = 0
    private var webSocket: WebSocket? = null

    private val lock = Any()

    fun connect(url: String, headersJson: String, timeoutMillis: Int): Boolean {
        Logger.debug("$url $headersJson $timeoutMillis")
        return try {
            // Any previous socket is disconnected first, so connect replaces an existing
            // connection instead of adding one.
            disconnect()

            // Malformed header JSON throws here; the failure is logged and returned as false
            // instead of being propagated.
            val headers = headersJson.toMap()
            webSocket = NvWebSocketClient(
                    url,
                    headers,
                    timeoutMillis,
                    true
            ).apply { setObserver(this@WebSocketClient) }

            webSocket?.connect()

            // True means setup and the connect call returned without throwing; handshake success
            // or failure reaches native code through onConnected or onConnectionFailed.
            true
        } catch (ex: Exception) {
            Logger.error("connect() failed. $ex")
            false
        }
    }

    fun disconnect() {
        webSocket?.disconnect()
    }

    fun isConnected(): Boolean = webSocket?.isOpen() ?: false

    override fun onConnected() {
        synchronized(lock) {
            Logger.debug("onConnected($ptr)")
            if (ptr != 0L) {
                callNativeOnConnected()
            }
        }
    }

    override fun onConnectionFailed(error: Throwable) {
        synchronized(lock) {
            Logger.debug("onConnectionFailed($ptr): ${error.message}")
            if (ptr != 0L) {
                callNativeOnConnectionFailed()
            }
        }
    }

    override fun onDataReceived(data: ByteArray) {
        Logger.debug("onDataReceived")
    }

    override fun onDisconnected(statusCode: Int, error: Throwable?) {
        synchronized(lock) {
            Logger.debug("onDisconnected($ptr): [$statusCode] ${error?.message}")
            if (ptr != 0L) {
                callNativeOnDisconnected()
            }
        }
    }

    override fun onHttpUpgraded(headers: Map<String, List<String>>) {}

    override fun onMessageReceived(message: String) {
        synchronized(lock) {
            Logger.debug("onMessageReceived($ptr)")
            if (ptr != 0L) {
                callNativeOnMessageReceived(message)
            }
        }
    }

    override fun onPongReceived() {
        Logger.debug("onPongReceived")
    }

    fun send(message: String) {
        webSocket?.sendText(message)
    }

    private fun String.toMap(): Map<String, String> {
        val type: Type = HeadersTypeToken().getType()
        val ret: Map<String, String> = Gson().fromJson(this, type)
        return ret
    }

    /**
     * Passing 0 detaches native code. Because this takes lock, it waits for any callback that is
     * currently forwarding to finish.
     */
    fun setNativeObserverPtr(nativePtr: Long) {
        synchronized(lock) {
            Logger.debug("setNativeObserverPtr: $nativePtr")
            this.ptr = nativePtr
        }
    }

    /**
     * These helpers read ptr without locking, so they are called only from inside the synchronized
     * callbacks.
     */
    private fun callNativeOnConnected() = nativeOnConnected(this.ptr)

    private fun callNativeOnConnectionFailed() = nativeOnConnectionFailed(this.ptr)

    private fun callNativeOnDisconnected() = nativeOnDisconnected(this.ptr)

    private fun callNativeOnMessageReceived(message: String) = nativeOnMessageReceived(this.ptr, message)

    external fun nativeOnConnected(ptr: Long)

    external fun nativeOnConnectionFailed(ptr: Long)

    external fun nativeOnDisconnected(ptr: Long)

    external fun nativeOnMessageReceived(ptr: Long, message: String)
}
