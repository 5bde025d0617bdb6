/*
 * Receives events from a WebSocketClient: handshake headers, connection, text, binary and pong
 * messages, disconnection with a status code, and connection failure.
 */
package react.websocket

interface WebSocketObserver {
  fun onConnected()

  fun onHttpUpgraded(
      headers: Map<String, List<String>>
  )

  fun onMessageReceived(message: String)

  fun onDataReceived(data: ByteArray)

  fun onPongReceived()

  fun onDisconnected(
      statusCode: Int,
      error: Throwable?
  )

  fun onConnectionFailed(error: Throwable)
}
