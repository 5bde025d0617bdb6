/*
 * Socket connection contract; events and incoming data go to the assignable observer.
 */
package com.ralverio.party.core.session

interface WebSocket {

    fun connect()

    fun disconnect()

    fun isConnected(): Boolean

    var observer: WebSocketObserver?

    fun send(text: String)

    fun sendPing(data: ByteArray)

    fun isForceDisconnected()
}
