/*
 * Connects a WebSocketClientBase to an NvWebSocket. init must run before connect, disconnect or
 * sendPing do anything, because they act only on the socket that init creates. init registers an
 * observer that forwards each NvWebSocket event to one method of the inherited listener, passing
 * this proxy as the source. Incoming text messages may first be dropped at random by a debug
 * setting.
 */
package com.ralverio.party.core.session

import com.ralverio.party.LogUtil
import com.ralverio.party.core.InitialParam
import com.draratro.sie.np.android.websocket.client.WebSocketClientBase

class NvWebSocketProxy : WebSocketClientBase() {

    private var webSocket: WebSocket? = null
    /**
     * Read once, when the object is created. If InitialParam or its debug settings are missing,
     * the value is 0, which disables dropping.
     */
    private val fakePushDropRate = InitialParam.instance?.debugSettings?.fakePushDropRate ?: 0

    override fun connect() {
        webSocket?.connect()
    }

    /**
     * The reason is ignored. Every call simply closes the socket.
     */
    override fun disconnect(reason: WebSocketClientBase.Reason?) {
        webSocket?.disconnect()
    }

    override fun init(url: String, headers: Map<String, String>, timeout: Int) {
        // The observer is attached before the socket is stored, so no event can arrive without a
        // handler.
        val webSocket = NvWebSocket(url, headers, timeout)
        webSocket.setObserver(object : WebSocketObserver {
            override fun onConnected() {
                LogUtil.d("in")
                listener.e(this@NvWebSocketProxy)
            }

            override fun onConnectionFailed(error: Throwable) {
                LogUtil.d("in")
                listener.b(this@NvWebSocketProxy, error)
            }

            override fun onDataReceived(data: ByteArray) {
                LogUtil.d("in")
                listener.f(this@NvWebSocketProxy, data)
            }

            override fun onDisconnected(closeCode: Int, throwable: Throwable?) {
                LogUtil.d("in")
                listener.d(this@NvWebSocketProxy, closeCode, throwable)
            }

            override fun onHttpUpgraded(headers: Map<String, List<String>>) {
                LogUtil.d("in")
                listener.c(this@NvWebSocketProxy, headers)
            }

            override fun onMessageReceived(message: String) {
                LogUtil.d("in. fakePushDropRate=$fakePushDropRate")
                // Debug setting: randomly drop roughly one in fakePushDropRate push messages.
                if (fakePushDropRate > 0 && (1..9999999).random() % fakePushDropRate == 0) {
                    LogUtil.d("Push dropped by debug setting. message=$message")
                    return
                }
                listener.a(this@NvWebSocketProxy, message)
            }

            override fun onPongReceived() {
                LogUtil.d("in")
                listener.g(this@NvWebSocketProxy)
            }
        })
        this.webSocket = webSocket
    }

    override fun sendPing(payload: ByteArray?) {
        // A null payload becomes an empty array, so NvWebSocket always receives a non-null payload
        // from this path.
        webSocket?.sendPing(payload ?: ByteArray(0))
    }
}
