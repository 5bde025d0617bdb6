/*
 * Bridges a native party/voice session core to React Native JavaScript in both directions. Each
 * @ReactMethod forwards its arguments to partyCore and settles the JS promise from the callback's
 * Result-style onSuccess/onFailure chain. Events travel the other way: the listener and audio
 * observer built in initialize() call sendEvent, which emits them through the device event
 * emitter. partyCore is only assigned in initialize(), so every bridge method depends on React
 * Native having called initialize() first. createJoinSession also stores the parsed InitialParam
 * singleton and sets the keep-alive interval before starting the session.
 */
package com.ralverio.party

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.ralverio.party.core.InitialParam
import com.ralverio.party.core.PartyCore
import com.ralverio.party.core.PartyCoreInterface
import com.ralverio.party.core.PartyCoreListener
import com.ralverio.party.core.TelemetryErrorReporter
import com.ralverio.party.core.nativePartyCore.NativePartyCoreRejectionError
import app.audio.AudioDeviceObserver
import bravonix.BravoNix
import resources.Logger
import org.json.JSONObject

class PartyCoreModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Set once in initialize() and read-only from outside; any bridge method that runs before
     * initialize() throws UninitializedPropertyAccessException when it reads this.
     */
    lateinit var partyCore: PartyCoreInterface
        private set

    init {
        // Runs at construction, before initialize() builds partyCore, so the telemetry reporter
        // already has the context when the core is created.
        TelemetryErrorReporter.init(reactContext)

        Logger.log("PARTY_COMPATIBLE_VERSION: 1000")
    }

    /**
     * Every event carries a map with a single entry whose key is the event name and whose value is
     * the raw JSON string, e.g. UPDATE_AUDIO_DEVICE emits {"UPDATE_AUDIO_DEVICE": deviceJson}; JS
     * must read the entry by the event name and parse the JSON itself.
     */
    private fun sendEvent(eventName: String, json: String) {
        val map = toWritableMap(eventName, json)
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, map)
    }

    private fun toWritableMap(key: String, json: String): WritableMap {
        val map = WritableNativeMap()
        map.putString(key, json)
        return map
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module, so
     * both must exist even though events are emitted regardless of listener count.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Intentionally left empty.
    }

    @ReactMethod
    fun createJoinSession(partyInitialParamJson: String, promise: Promise) {
        // A parse failure is only logged: InitialParam keeps whatever instance an earlier call
        // stored, and the raw JSON is still passed to partyCore below.
        try {
            val initialParam = Gson().fromJson(partyInitialParamJson, InitialParam::class.java)
            // If Gson returns null, the !! throws a NullPointerException, which the catch below
            // also absorbs.
            InitialParam.setInstance(initialParam!!)
        } catch (e: Exception) {
            Logger.log(e.message.toString())
        }

        // Reads the singleton rather than the local value, so after a failed parse this uses the
        // previous call's settings; a null instance, debugSettings or value falls back to 0.
        BravoNix.setKeepAliveInterval(
            InitialParam.getInstance()?.debugSettings?.fakePushDropRate ?: 0
        )

        // The core receives the original JSON string, not the parsed InitialParam, so it does its
        // own parsing.
        partyCore.createJoinSession(reactApplicationContext, partyInitialParamJson) {
            it.onSuccess { resolve -> promise.resolve(resolve) }
                .onFailure { error ->
                    if (error is NativePartyCoreRejectionError) {
                        // The rejection's detailsJson is turned into a WritableMap so the JS error
                        // receives the native code, message and structured details.
                        val details = WritableMapHelper.convertJsonToMap(JSONObject(error.detailsJson))
                        promise.reject(error.code, error.message, details)
                    } else {
                        // Errors that are not NativePartyCoreRejectionError carry no code or details
                        // and are rejected with the Throwable alone.
                        promise.reject(error)
                    }
                }
        }
    }

    /**
     * JavaScript reaches this module as NativeModules.PartyCore; changing the string breaks every
     * JS caller.
     */
    override fun getName(): String {
        return "PartyCore"
    }

    @ReactMethod
    fun getSupportedMaxResolution(promise: Promise) {
        // Resolves with whatever value the core reports, unlike most methods here, which resolve
        // with null.
        partyCore.getSupportedMaxResolution {
            it.onSuccess { resolve -> promise.resolve(resolve) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    /**
     * React Native calls this after construction; partyCore is built here so the listener can call
     * sendEvent on this module.
     */
    override fun initialize() {
        super.initialize()

        // Only dispatchEvent forwards anything; start and shutdown do nothing, and both keep-alive
        // callbacks return 0 to the core.
        val partyCoreListener = object : PartyCoreListener {
            override fun dispatchEvent(eventName: String, eventJson: String) {
                sendEvent(eventName, eventJson)
            }

            override fun start() {
            }

            override fun shutdown() {
            }

            override fun onChangeKeepAliveStatusTypeToIdle(): Int {
                return 0
            }

            override fun onChangeKeepAliveStatusTypeToVoiceChat(): Int {
                return 0
            }
        }

        // Audio device changes reach JS as the UPDATE_AUDIO_DEVICE event; a lost microphone is not
        // reported to JS.
        val audioDeviceObserver = object : AudioDeviceObserver {
            override fun onChangeAudioDevice(deviceJson: String) {
                sendEvent("UPDATE_AUDIO_DEVICE", deviceJson)
            }

            override fun onMicrophoneLost() {
            }
        }

        // A second call to initialize() would replace the core and its listeners with new
        // instances.
        partyCore = PartyCore(reactApplicationContext, partyCoreListener, audioDeviceObserver)
    }

    @ReactMethod
    fun kickOutFromRoomSession(accountId: String, promise: Promise) {
        partyCore.kickOutFromRoomSession(accountId) {
            // The success value is ignored and JS receives null, so callers only learn that the
            // operation finished.
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun leaveSession(promise: Promise) {
        // Rejections map the same way as in createJoinSession: NativePartyCoreRejectionError keeps
        // its code and details, and any other Throwable is rejected as is.
        partyCore.leaveSession {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error ->
                    if (error is NativePartyCoreRejectionError) {
                        val details = WritableMapHelper.convertJsonToMap(JSONObject(error.detailsJson))
                        promise.reject(error.code, error.message, details)
                    } else {
                        promise.reject(error)
                    }
                }
        }
    }

    @ReactMethod
    fun notifyFreeCommunicationFlagOff(promise: Promise) {
        partyCore.notifyFreeCommunicationFlagOff {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun notifyNetworkInterfaceChange(promise: Promise) {
        partyCore.notifyNetworkInterfaceChange {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    /**
     * Required for the same event-emitter contract as addListener; the count is ignored.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // Intentionally left empty.
    }

    @ReactMethod
    fun requestBlockListUpdate(promise: Promise) {
        partyCore.requestBlockListUpdate {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun requestShareScreen(requestShareScreenJson: String, promise: Promise) {
        // The JSON payload is passed through unparsed; the core validates it and reports any
        // problem through onFailure.
        partyCore.requestShareScreen(requestShareScreenJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun sendShareScreenPointer(sendShareScreenPointerJson: String, promise: Promise) {
        partyCore.sendShareScreenPointer(sendShareScreenPointerJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun sendShareScreenReaction(sendShareScreenReactionJson: String, promise: Promise) {
        partyCore.sendShareScreenReaction(sendShareScreenReactionJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun setMemberVolume(memberVolumeJson: String, promise: Promise) {
        partyCore.setMemberVolume(memberVolumeJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String, promise: Promise) {
        partyCore.setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String, promise: Promise) {
        partyCore.setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String, promise: Promise) {
        partyCore.setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun setWatchMaxResolution(resolutionJson: String, promise: Promise) {
        // The payload is logged before it is forwarded, so the log shows the request even when the
        // core later rejects it.
        Logger.log("setWatchMaxResolution: $resolutionJson")
        partyCore.setWatchMaxResolution(resolutionJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun startForegroundService(title: String, message: String, replaceMessage: String, promise: Promise) {
        // The three strings go to the core unchanged; this module does not build the notification
        // itself.
        partyCore.startForegroundService(title, message, replaceMessage) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun startWatchingShareScreen(startWatchingJson: String, promise: Promise) {
        // Logged first, as in setWatchMaxResolution, to trace share-screen requests.
        Logger.log("startWatchingShareScreen: $startWatchingJson")
        partyCore.startWatchingShareScreen(startWatchingJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun stopWatchingShareScreen(streamerJson: String, promise: Promise) {
        Logger.log("stopWatchingShareScreen: $streamerJson")
        partyCore.stopWatchingShareScreen(streamerJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun toggleMemberMute(accountId: String, platform: String, promise: Promise) {
        // Both the account id and the platform string go to the core for the mute toggle.
        partyCore.toggleMemberMute(accountId, platform) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun toggleMicMute(accountId: String, promise: Promise) {
        // Only the account id is passed; the core decides the new mute state.
        partyCore.toggleMicMute(accountId) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun toggleSpeaker(promise: Promise) {
        // The core gets the application context as well.
        partyCore.toggleSpeaker(reactApplicationContext) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun updatePartySetting(partySettingJson: String, promise: Promise) {
        // Settings JSON is logged in full before being forwarded.
        Logger.log("updatePartySetting: $partySettingJson")
        partyCore.updatePartySetting(partySettingJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun updateRoomSessionSetting(settingJson: String, promise: Promise) {
        // Unlike updatePartySetting, this payload is forwarded without being logged.
        partyCore.updateRoomSessionSetting(settingJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }

    @ReactMethod
    fun updateShareScreenAudioVolume(audioVolumeJson: String, promise: Promise) {
        // Logged before forwarding, like the other share-screen calls.
        Logger.log("updateShareScreenAudioVolume: $audioVolumeJson")
        partyCore.updateShareScreenAudioVolume(audioVolumeJson) {
            it.onSuccess { promise.resolve(null) }
                .onFailure { error -> promise.reject(error) }
        }
    }
}
