/*
 * Adapts a WebSocketClient from the mf package to this module's WebSocket interface. The init
 * block configures a factory using the timeout, the host from the URL, and any JVM https.proxyHost
 * and https.proxyPort properties. It then creates the client with an Adapter attached and copies
 * the headers. Events from the client reach the Adapter, which logs them and forwards them to the
 * current WebSocketObserver. If no observer is set, events are dropped.
 */
package com.ralverio.party.core.session

import com.ralverio.party.LogUtil
import java.net.URI
import mf.WebSocketAdapter
import mf.WebSocketClient
import mf.WebSocketException
import mf.WebSocketFactory
import mf.WebSocketFrame
import o3.PkpSettings

class NvWebSocket(url: String, headers: Map<String, String>, timeout: Int) :
    WebSocket {

    private val webSocket: WebSocketClient
    private var observer: WebSocketObserver? = null

    init {
        LogUtil.d("NvWebSocket.init $url $headers $timeout")
        val factory = WebSocketFactory()
            .n(timeout)

        // Only the host part of the URL is used here; URI throws if the URL cannot be parsed.
        val host = URI(url).host
        LogUtil.d("PKP_ENABLED host = $host")
        factory.o(PkpSettings.b().d(host))

        System.getProperty("https.proxyHost")?.let {
            if (!it.startsWith("http://") && !it.startsWith("https://")) {
                factory.l().m("http://$it")
            } else {
                factory.l().m(it)
            }
        }
        // Non-numeric port values are ignored because toIntOrNull returns null for them.
        System.getProperty("https.proxyPort")?.toIntOrNull()?.let {
            factory.l().l(it)
        }
        webSocket = factory.d(url)
            .b(Adapter())

        // Header names are matched case-insensitively. Sec-WebSocket-Protocol is routed to c,
        // Sec-WebSocket-Version is dropped, and every other header is added through a.
        headers.forEach {
            // Handle header with special treatment.
            if ("Sec-WebSocket-Protocol".equals(it.key, true)) {
                webSocket.c(it.value)
            } else if ("Sec-WebSocket-Version".equals(it.key, true)) {
                // Do nothing.
            } else {
                webSocket.a(it.key, it.value)
            }
        }
    }

    override fun connect() {
        webSocket.g()
    }

    override fun disconnect() {
        webSocket.h()
    }

    override fun getObserver(): WebSocketObserver? {
        return observer
    }

    override fun isConnected(): Boolean {
        return webSocket.B()
    }

    override fun isForceDisconnected() {
        TODO("not implemented")
    }

    override fun send(message: String) {
        webSocket.O(message)
    }

    override fun sendPing(payload: ByteArray?) {
        // With a null payload, or when N returns null for the payload, M is used instead.
        if (payload == null || webSocket.N(payload) == null) {
            webSocket.M()
        }
    }

    override fun setObserver(observer: WebSocketObserver?) {
        this.observer = observer
    }

    /**
     * Inner class, so every callback reads the enclosing instance's current observer at the moment
     * the event fires.
     */
    inner class Adapter : WebSocketAdapter() {

        /**
         * Keeps the most recent cause from onError, so onDisconnected can report it.
         */
        private var error: Throwable? = null

        override fun onBinaryMessage(websocket: WebSocketClient, binary: ByteArray) {
            LogUtil.d("onBinaryMessage, binary=$binary")
            observer?.onDataReceived(binary)
        }

        override fun onConnectError(websocket: WebSocketClient, exception: WebSocketException) {
            LogUtil.d("onConnectError, exception=$exception")
            observer?.onConnectionFailed(exception)
        }

        /**
         * The header map from the connection is handed to onHttpUpgraded before onConnected, so
         * observers see the headers first.
         */
        override fun onConnected(websocket: WebSocketClient, headers: Map<String, List<String>>) {
            LogUtil.d("onConnected, headers=$headers")
            observer?.onHttpUpgraded(headers)
            observer?.onConnected()
        }

        override fun onDisconnected(
            websocket: WebSocketClient,
            serverCloseFrame: WebSocketFrame?,
            clientCloseFrame: WebSocketFrame?,
            closedByServer: Boolean
        ) {
            LogUtil.d("onDisconnected, serverCloseFrame=$serverCloseFrame, clientCloseFrame=$clientCloseFrame, closedByServer=$closedByServer")
            // When the disconnect has no server close frame, 0 is reported as the close code.
            val closeCode: Int = serverCloseFrame?.p() ?: 0
            observer?.onDisconnected(closeCode, error)
        }

        override fun onError(websocket: WebSocketClient, cause: WebSocketException) {
            LogUtil.d("onError, cause=$cause")
            // The error is only stored here. Observers learn of it on the next onDisconnected.
            error = cause
        }

        override fun onPongFrame(websocket: WebSocketClient, frame: WebSocketFrame) {
            LogUtil.d("onPongFrame, frame=$frame")
            observer?.onPongReceived()
        }

        override fun onSendingHandshake(
            websocket: WebSocketClient,
            requestLine: String,
            headers: List<Array<String>>
        ) {
            LogUtil.d("onSendingHandshake, requestLine=$requestLine")
            // Each header entry is read as a two-element array of name then value.
            for (header in headers) {
                LogUtil.d("header.key=${header[0]}, header.value=${header[1]}")
            }
        }

        override fun onTextMessage(websocket: WebSocketClient, message: String) {
            LogUtil.d("onTextMessage, message=$message")
            observer?.onMessageReceived(message)
        }
    }
}
