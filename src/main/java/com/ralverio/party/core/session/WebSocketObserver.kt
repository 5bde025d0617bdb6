/*
 * Callbacks for connection lifecycle, text and binary messages, HTTP upgrade headers and pong
 * replies.
 */
package com.ralverio.party.core.session

interface WebSocketObserver {

    fun onConnected()

    fun onConnectionFailed(error: Throwable)

    fun onDisconnected(code: Int, error: Throwable?)

    fun onMessageReceived(text: String)

    fun onDataReceived(data: ByteArray)

    fun onHttpUpgraded(headers: Map<String, List<String>>)

    fun onPongReceived()
}
