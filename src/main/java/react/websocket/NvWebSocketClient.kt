/*
 * Adapts the com.neovisionaries WebSocket library to the WebSocketClient interface. The
 * constructor builds one socket with the timeout, an optional per-host SSL socket factory, proxy
 * settings from JVM system properties and the caller's headers. An inner listener relays library
 * events to the observer last passed to setObserver; events that arrive while no observer is set
 * are dropped. The listener keeps the last error from onError and passes it to onDisconnected
 * together with the server's close code.
 */
package react.websocket

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import java.net.URI
import ssl.SSLCertificatesManager

class NvWebSocketClient constructor(
    url: String,
    headers: Map<String, String>,
    timeout: Int,
    pkpEnabled: Boolean
) : WebSocketClient {

  private val webSocket: WebSocket
  private var observer: WebSocketObserver? = null

  init {
    log("NvWebSocket.init $url $headers $timeout")
    val factory = WebSocketFactory().setConnectionTimeout(timeout)
    if (pkpEnabled) {
      // When pkpEnabled is true, the host is read from the URL so the SSL factory can be chosen
      // per host; URI throws on a malformed URL here.
      val host = URI(url).host
      log("PKP_ENABLED host = $host")
      factory.setSSLSocketFactory(SSLCertificatesManager.getInstance().getSSLSocketFactory(host))
    }
    System.getProperty("https.proxyHost")?.let {
      if (!it.startsWith("http://") && !it.startsWith("https://")) {
        factory.proxySettings.setServer("http://$it")
      } else {
        factory.proxySettings.setServer(it)
      }
    }
    // A missing or non-numeric port is skipped through toIntOrNull, so construction does not fail
    // on it.
    System.getProperty("https.proxyPort")?.toIntOrNull()?.let { port ->
      factory.proxySettings.setPort(port)
    }
    webSocket = factory.createSocket(url).addListener(WebSocketEventListener())

    // Header names are matched case-insensitively, and Sec-WebSocket-Protocol values are added as
    // subprotocols rather than as raw headers.
    headers.entries.forEach {
      if (it.key.equals("Sec-WebSocket-Protocol", true)) {
        webSocket.addProtocol(it.value)
      } else if (it.key.equals("Sec-WebSocket-Version", true)) {
        // The version header is not passed on.
      } else {
        webSocket.addHeader(it.key, it.value)
      }
    }
  }

  private fun log(message: String) {
    // Logging is disabled.
  }

  override fun disconnect() {
    webSocket.disconnect()
  }

  override fun sendText(message: String) {
    webSocket.sendText(message)
  }

  override fun sendBinary(data: ByteArray?) {
    // When data is null or sendBinary returns null, only flush runs; otherwise the frame is handed
    // to the socket and no flush is made here.
    if (data == null || webSocket.sendBinary(data) == null) {
      webSocket.flush()
    }
  }

  override fun connect() {
    webSocket.connect()
  }

  override fun setObserver(observer: WebSocketObserver) {
    this.observer = observer
  }

  override fun isOpen(): Boolean {
    return webSocket.isOpen()
  }

  inner class WebSocketEventListener : WebSocketAdapter() {
    /**
     * Only onError writes this and nothing clears it, so onDisconnected reports whatever error was
     * stored last.
     */
    private var disconnectCause: Throwable? = null

    override fun onError(websocket: WebSocket, cause: WebSocketException) {
      log("onError, cause=$cause")
      disconnectCause = cause
    }

    override fun onTextMessage(websocket: WebSocket, message: String) {
      log("onTextMessage, message=$message")
      observer?.onMessageReceived(message)
    }

    override fun onSendingHandshake(
        websocket: WebSocket,
        requestLine: String,
        headers: List<Array<String>>
    ) {
      log("onSendingHandshake, requestLine=$requestLine")
      headers.forEach {
        log("header.key=${it[0]}, header.value=${it[1]}")
      }
    }

    override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {
      log("onBinaryMessage, binary=$binary")
      observer?.onDataReceived(binary)
    }

    override fun onConnectError(webSocket: WebSocket, exception: WebSocketException) {
      log("onConnectError, exception=$exception")
      observer?.onConnectionFailed(exception)
    }

    /**
     * The observer gets the handshake response headers through onHttpUpgraded before it gets
     * onConnected.
     */
    override fun onConnected(websocket: WebSocket, headers: Map<String, List<String>>) {
      log("onConnected, headers=$headers")
      observer?.onHttpUpgraded(headers)
      observer?.onConnected()
    }

    override fun onDisconnected(
        websocket: WebSocket,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean
    ) {
      log(
          "onDisconnected, serverCloseFrame=$serverCloseFrame," +
              " clientCloseFrame=$clientCloseFrame, closedByServer=$closedByServer"
      )
      // With no close frame from the server, for example when the client closed the connection,
      // the status code reported is 0.
      val statusCode = serverCloseFrame?.closeCode ?: 0
      observer?.onDisconnected(statusCode, disconnectCause)
    }

    override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
      log("onPongFrame, frame=$frame")
      observer?.onPongReceived()
    }
  }
}
