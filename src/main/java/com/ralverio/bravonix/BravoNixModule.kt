/*
 * Exposes BravoNix to React Native JavaScript: it starts and stops the connection, configures the
 * web API, reports mock socket state and forwards native events to JS. On initialize the module
 * registers itself as a BravoNix listener. Connection changes reach JS as revisioned events, and
 * incoming WebSocket messages are rewritten by fixJson before they are emitted. Promise-based
 * methods run as coroutines on a dispatcher backed by one thread, so they execute one at a time in
 * call order. invalidate removes the listener so callbacks stop after teardown.
 */
package com.ralverio.bravonix

import android.util.ArrayMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ralverio.telemetry.NativeTelemetryEventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import bravonix.ConnectResult
import bravonix.ConnectResultMapper
import bravonix.MockWebSocketConfig
import bravonix.BravoNix
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

class BravoNixModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), CoroutineScope,
    BravoNixListener {

    companion object {
        const val NAME = "BravoNix"

        init {
            // Runs when the class is first initialised, so the native library is loaded before any
            // instance exists.
            System.loadLibrary("push_cluster")
        }

    }

    private val nativeTelemetryEventEmitter = NativeTelemetryEventEmitter(reactContext)
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Rises by one per connection change, and getMockWebSocketState reads it so JS can tell
     * whether the last event it saw is current.
     */
    private val connectionStateRevision = AtomicLong()

    private fun emitConnectionStateChanged() {
        val revision = connectionStateRevision.incrementAndGet()
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("BravoNixConnectionStateChanged", Arguments.createMap().apply {
                // Sent as a double because bridge maps carry numbers as JS doubles, so the third
                // change emits {revision: 3.0}.
                putDouble("revision", revision.toDouble())
            })
    }

    /**
     * Rebuilds the array element by element, recursing into nested objects and arrays and copying
     * other values unchanged, so [1, {"accountId": 7}] becomes [1, {"accountId": "7"}].
     */
    private fun fixJsonArray(array: JSONArray): JSONArray {
        val results = mutableListOf<Any?>()
        for (i in 0 until array.length()) {
            val nestedObject = array.optJSONObject(i)
            if (nestedObject != null) {
                results.add(fixJsonObject(nestedObject))
                continue
            }
            val nestedArray = array.optJSONArray(i)
            if (nestedArray != null) {
                results.add(fixJsonArray(nestedArray))
                continue
            }
            results.add(array[i])
        }
        return JSONArray(results)
    }

    private fun fixJsonObject(obj: JSONObject): JSONObject {
        val fixedJsonMap = ArrayMap<String, Any>()
        obj.keys().forEach { key ->
            obj.optJSONObject(key)?.let {
                fixedJsonMap[key] = fixJsonObject(it)
                return@forEach
            }
            obj.optJSONArray(key)?.let {
                fixedJsonMap[key] = fixJsonArray(it)
                return@forEach
            }
            // accountId is always passed on as a string
            if (obj.optDouble(key) != Double.NaN && key == "accountId") {
                // getString turns a numeric value such as 12345 into the string "12345".
                fixedJsonMap[key] = obj.getString(key)
                return@forEach
            }
            fixedJsonMap[key] = obj[key]
        }
        return JSONObject(fixedJsonMap)
    }

    /**
     * Any parse failure, such as a top-level array or plain text, returns the message unchanged,
     * so such a payload is still forwarded as it came.
     */
    fun fixJson(json: String): String {
        return try {
            fixJsonObject(JSONObject(json)).toString()
        } catch (_: Throwable) {
            json
        }
    }

    override val coroutineContext: CoroutineContext
        get() = dispatcher


    @ReactMethod
    fun getMockWebSocketState(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putBoolean("enabled", MockWebSocketConfig.isEnabled())
            putString("connectionStatus", BravoNix.connectionStateName)
            putDouble("revision", connectionStateRevision.get().toDouble())
        })
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Sets up BravoNix with this context and telemetry emitter before registering for its
     * callbacks.
     */
    override fun initialize() {
        super.initialize()
        BravoNix.apply {
            initialize(reactContext, nativeTelemetryEventEmitter)
            addListener(this@BravoNixModule)
        }
    }

    override fun invalidate() {
        BravoNix.removeListener(this)
        super.invalidate()
    }

    override fun onConnectionStatusChanged() {
        emitConnectionStateChanged()
    }

    override fun onWebSocketMessageReceived(message: String) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("WebSocketMessageReceived", fixJson(message))
    }

    @ReactMethod
    fun setMockWebSocketEnabled(enabled: Boolean, mockWebSocketUrl: String?, sessionId: String?, promise: Promise) =
        launch {
            val result = ConnectResult(
                code = "PUSH_CLUSTER_MOCK_SOCKET_UNSUPPORTED",
                success = false,
                message = "Mock WebSocket controls are unavailable in production builds",
            )
            promise.resolve(ConnectResultMapper.toMap(result))
        }

    @ReactMethod
    fun start(accountId: String, promise: Promise) =
        launch {
            // Resolves 0 on success and on exception alike, so the JS promise is never rejected
            // and connection state reaches JS only through the state events.
            try {
                BravoNix.startConnectionAwait(accountId)
                promise.resolve(0)
            } catch (ex: Exception) {
                promise.resolve(0)
            }
        }

    @ReactMethod
    fun stop(promise: Promise) = launch {
            // Mirrors start: the promise resolves 0 whether or not BravoNix.stop throws.
            try {
                BravoNix.stop()
                promise.resolve(0)
            } catch (ex: Exception) {
                promise.resolve(0)
            }
    }

    @ReactMethod
    fun initialize(npEnv: String, baseUrlOverrides: ReadableMap?) {
        // Keeps only string-valued entries, so {a: "x", b: 3} yields {a=x}, and a null map gives
        // an empty one.
        val overrides = baseUrlOverrides?.entryIterator
            ?.asSequence()
            ?.filter { it.value is String }
            ?.associate { it.key to (it.value as String) }
            ?: emptyMap()

        // Only the first call takes effect, because WebApiConfig ignores later ones.
        WebApiConfig.initialize(npEnv, overrides, nativeTelemetryEventEmitter)
    }
}
