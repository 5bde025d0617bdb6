/*
 * Abstracts a WebSocket connection's lifecycle, text and binary sends, event observer and open
 * state.
 */
package react.websocket

interface WebSocketClient {
  fun disconnect()

  fun sendText(message: String)

  fun sendBinary(data: ByteArray?)

  fun connect()

  fun setObserver(observer: WebSocketObserver)

  fun isOpen(): Boolean
}
