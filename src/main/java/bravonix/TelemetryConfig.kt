package bravonix

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import push.notification.WebSocketProxy
import ssl.SSLCertificatesManager
import java.net.URI

/**
 * The push socket's transport, which the socket creates by reflection: a WebSocket to the push
 * server, sending as the app (name/version) and pinging at the keep-alive interval when one is set.
 */
class TelemetryConfig : WebSocketProxy() {
    companion object {
        @Volatile private var appVersion = ""
        @Volatile private var appName = ""
        @Volatile private var keepAliveInterval = 0

        @JvmStatic fun setAppVersion(version: String) {
            appVersion = version
        }

        @JvmStatic fun setAppName(name: String) {
            appName = name
        }

        @JvmStatic fun setKeepAliveInterval(interval: Int) {
            keepAliveInterval = interval
        }
    }

    private var socket: WebSocket? = null

    override fun connect(serverUri: String, headers: Map<String, String>, timeout: Int) {
        val host = URI(serverUri).host
        val webSocket = WebSocketFactory().setConnectionTimeout(timeout)
            .setSSLSocketFactory(SSLCertificatesManager.getInstance().getSSLSocketFactory(host))
            .createSocket(serverUri)
        headers.forEach { (key, value) ->
            when {
                key.equals("Sec-WebSocket-Protocol", true) -> webSocket.addProtocol(value)
                key.equals("Sec-WebSocket-Version", true) -> {}
                else -> webSocket.addHeader(key, value)
            }
        }
        webSocket.addHeader("User-Agent", "$appName/$appVersion")
        if (keepAliveInterval > 0) {
            webSocket.pingInterval = keepAliveInterval.toLong()
        }
        webSocket.addListener(object : WebSocketAdapter() {
            private var cause: Throwable? = null

            override fun onConnected(websocket: WebSocket, headers: Map<String, List<String>>) {
                listener?.onHandshake(this@TelemetryConfig, headers)
                listener?.onOpen(this@TelemetryConfig)
            }

            override fun onConnectError(websocket: WebSocket, exception: WebSocketException) {
                listener?.onError(this@TelemetryConfig, exception)
            }

            override fun onError(websocket: WebSocket, exception: WebSocketException) {
                cause = exception
            }

            override fun onTextMessage(websocket: WebSocket, text: String) {
                listener?.onTextMessage(this@TelemetryConfig, text)
            }

            override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {
                listener?.onBinaryMessage(this@TelemetryConfig, binary)
            }

            override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
                listener?.onReady(this@TelemetryConfig)
            }

            override fun onDisconnected(websocket: WebSocket, serverCloseFrame: WebSocketFrame?,
                    clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
                val code = (if (closedByServer) serverCloseFrame else clientCloseFrame)?.closeCode ?: 0
                listener?.onClosed(this@TelemetryConfig, code, cause)
            }
        })
        socket = webSocket
    }

    override fun open() {
        socket?.connectAsynchronously()
    }

    override fun onClosed(code: CloseCode) {
        socket?.disconnect(code.code)
    }

    /** No data is a keep-alive ping. */
    override fun sendData(bytes: ByteArray?) {
        if (bytes == null) socket?.sendPing() else socket?.sendBinary(bytes)
    }
}
