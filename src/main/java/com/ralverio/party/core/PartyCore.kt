/*
 * Connects an app-facing party API to a native core, a push connection and audio device services.
 * Each request launches a coroutine on one dispatcher, calls the matching native or platform
 * operation, and reports Result.success or Result.failure to the caller's completion.
 * createJoinSession is the exception: it hands its completion to the native core. Construction
 * wires up the audio and push listeners, start begins audio observation and the notifier, and
 * shutdown undoes those steps and stops the foreground service. Events and audio device changes
 * pass straight to the two listeners given to the constructor, while the two keep-alive callbacks
 * block their caller and return numeric status codes.
 */
package com.ralverio.party.core

import android.content.Context
import app.audio.AudioDeviceManager
import app.audio.AudioDeviceObserver
import app.audio.AudioManagerFacade
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralverio.party.ForegroundService
import com.ralverio.party.core.nativePartyCore.NativePartyCoreWrapper
import com.ralverio.bravonix.BravoNixListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import push.notification.ConnectionMode
import bravonix.BravoNix
import bravonix.BravoNix.RunningMode
import resources.Logger
import com.ralverio.party.video.VideoCapability
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * With the default dispatcher, a new single-thread executor, launched bodies never run on two
 * threads at once and start in the order they were submitted. initializeNative goes to the native
 * wrapper unchanged.
 */
class PartyCore(
    private val appContext: Context,
    private val observer: PartyCoreListener,
    private val audioObserver: AudioDeviceObserver,
    private val partyCoreDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    initializeNative: Boolean = true,
) : CoroutineScope, PartyCoreInterface, PartyCoreObserver, AudioDeviceObserver, BravoNixListener {
    /**
     * The scope holds only the dispatcher and no Job, so each launch creates a root job.
     * Cancelling one request leaves the others running, and this scope has no parent job that
     * could cancel them all.
     */
    override val coroutineContext: CoroutineContext get() = partyCoreDispatcher

    /**
     * The wrapper receives this instance and the same dispatcher that the launched requests use.
     */
    private val nativeCore = NativePartyCoreWrapper(this, partyCoreDispatcher, initializeNative)
    private val foregroundNotifier = AudioManagerFacade(appContext)
    private val screenMetricsProvider = VideoCapability()

    /**
     * Kotlin runs the property initializers above before this block, so the facade handed to
     * AudioDeviceManager already exists. The BravoNix listener is added here at construction, not
     * in start.
     */
    init {
        AudioDeviceManager.init(appContext)
        AudioDeviceManager.setFacade(foregroundNotifier)
        BravoNix.addListener(this)
    }

    /**
     * A TypeToken subclass keeps its generic argument at runtime, so Gson can learn the target
     * type Map<String, Any>.
     */
    private class MapTypeToken : TypeToken<Map<String, Any>>()

    // Adds the current screen metrics to the initial parameters before they go to the native core.
    private fun addShareScreenMetrics(initialParamJson: String): String {
        /**
         * Because values are typed Any, Gson reads JSON numbers as Double, so {"n":1} goes back
         * out as {"n":1.0,"shareScreenMetrics":...}. An existing shareScreenMetrics key is
         * overwritten. An empty string parses to null, so the assignment below throws, and the
         * caller's catch reports that.
         */
        val type = MapTypeToken().type
        val initialParamMap = Gson().fromJson<MutableMap<String, Any>>(initialParamJson, type)
        initialParamMap["shareScreenMetrics"] = screenMetricsProvider.getMetrics()
        return Gson().toJson(initialParamMap)
    }
    /**
     * This instance is added as an AudioDeviceManager observer only here; shutdown removes it and
     * stops the notifier again.
     */
    override fun start() {
        AudioDeviceManager.addObserver(this, true)
        foregroundNotifier.start()
    }

    /**
     * Forwards without switching to the dispatcher, so the listener runs on the caller's thread.
     */
    override fun dispatchEvent(eventName: String, eventJson: String) {
        observer.dispatchEvent(eventName, eventJson)
    }

    /**
     * On the normal path the native core owns the completion. This method reports only exceptions
     * thrown while building the parameters or during the native call, including malformed initial
     * JSON.
     */
    override fun createJoinSession(
        context: Context,
        initialParamJson: String,
        completion: (Result<String>) -> Unit
    ): Job = launch {
        try {
            nativeCore.createJoinSession(addShareScreenMetrics(initialParamJson), completion)
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * As with joining, the native core receives the completion, and this method reports only
     * thrown exceptions.
     */
    override fun leaveSession(completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.leaveSession(completion)
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * Undoes start in reverse order, then stops the foreground service. This runs on the caller's
     * thread, not the dispatcher.
     */
    override fun shutdown() {
        foregroundNotifier.stop()
        AudioDeviceManager.removeObserver(this)
        ForegroundService.Launcher.stop(appContext)
    }

    /**
     * runBlocking holds the caller until the body has finished on the core dispatcher. The result
     * is 0 even when keepAlive fails, because that error is logged and dropped; only a failing
     * setRunningMode gives -1000.
     */
    override fun onChangeKeepAliveStatusTypeToIdle(): Int = runBlocking(coroutineContext) {
        try {
            BravoNix.setRunningMode(RunningMode.IDLE)
            try {
                BravoNix.keepAlive(ConnectionMode.IDLE)
            } catch (e: Exception) {
                Logger.warn("changeKeepAliveStatusType() failed but ignored.")
            }
            return@runBlocking 0
        } catch (e: Exception) {
            Logger.error(e);
            return@runBlocking -1000
        }
    }

    /**
     * The return codes match the idle variant, but here a keepAlive failure is not swallowed and
     * yields -1000.
     */
    override fun onChangeKeepAliveStatusTypeToVoiceChat(): Int = runBlocking(coroutineContext) {
        try {
            BravoNix.setRunningMode(RunningMode.PARTY)
            // The push connection is restarted unless its state is 1.
            if (BravoNix.connectionState != 1) {
                Logger.info("Restart BravoNix")
                // A failing stop is ignored so that the restart below is still attempted.
                try {
                    BravoNix.stop()
                } catch (e: Exception) {
                    Logger.info("BravoNix.stop() failed but ignored. $e")
                }
                // Uses an empty account id when InitialParam.getInstance() returns null. The
                // connection start is called before keepAlive switches to voice-chat mode.
                val accountId = InitialParam.getInstance()?.accountId ?: ""
                BravoNix.startConnectionAwait(accountId);
            }
            BravoNix.keepAlive(ConnectionMode.VOICE_CHAT)
            return@runBlocking 0
        } catch (e: Exception) {
            Logger.error(e);
            return@runBlocking -1000
        }
    }

    /**
     * Success is reported only after the native call returns without throwing. Errors are logged
     * and passed to completion.
     */
    override fun kickOutFromRoomSession(accountId: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.kickOutFromRoomSession(accountId)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * Unlike kickOutFromRoomSession, a failure goes to completion without being logged.
     */
    override fun toggleMicMute(accountId: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.toggleMicMute(accountId)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            completion(Result.failure(e))
        }
    }

    override fun toggleMemberMute(
        accountId: String,
        platform: String,
        completion: (Result<Unit>) -> Unit
    ): Job = launch {
        // A failure goes to completion without a log entry.
        try {
            nativeCore.toggleMemberMute(accountId, platform)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            completion(Result.failure(e))
        }
    }

    /**
     * There is no try block here: if toggleSpeaker throws, completion is never called and the
     * exception escapes the launched coroutine.
     */
    override fun toggleSpeaker(context: Context, completion: (Result<Unit>) -> Unit): Job = launch {
        AudioDeviceManager.toggleSpeaker()
        completion(Result.success(Unit))
    }

    /**
     * Passes the JSON to the native core unchanged. A failure is not logged.
     */
    override fun updatePartySetting(json: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.updatePartySetting(json)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            completion(Result.failure(e))
        }
    }

    /**
     * Errors are logged before they reach completion.
     */
    override fun updateRoomSessionSetting(settingJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.updateRoomSessionSetting(settingJson)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * The volume JSON is passed through unchanged, and errors are logged.
     */
    override fun setMemberVolume(memberVolumeJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.setMemberVolume(memberVolumeJson)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * A failure goes to completion without a log entry.
     */
    override fun updateShareScreenAudioVolume(audioVolumeJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.updateShareScreenAudioVolume(audioVolumeJson)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            completion(Result.failure(e))
        }
    }

    /**
     * This is the only query answered locally rather than by the native core. The resolution is
     * sent as its toString() text.
     */
    override fun getSupportedMaxResolution(completion: (Result<String>) -> Unit): Job = launch {
        try {
            val maxResolution = screenMetricsProvider.getSupportedMaxResolution()
            completion(Result.success(maxResolution.toString()))
        } catch (e: Exception) {
            Logger.error(e)
            completion(Result.failure(e))
        }
    }

    /**
     * Passes the JSON through unchanged; errors are logged and reported.
     */
    override fun setWatchMaxResolution(resolutionJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.setWatchMaxResolution(resolutionJson)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e)
            completion(Result.failure(e))
        }
    }

    /**
     * Unlike toggleSpeaker, a failed start is reported to completion.
     */
    override fun startForegroundService(title: String, message: String, replaceMessage: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            // Uses the application context given at construction, the same one shutdown uses to
            // stop the service.
            ForegroundService.Launcher.start(appContext, title, message, replaceMessage)
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e)
            completion(Result.failure(e))
        }
    }

    /**
     * Success is reported once the native notification returns without throwing.
     */
    override fun notifyFreeCommunicationFlagOff(completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.notifyFreeCommunicationFlagOff()
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * Same pattern: the native call, then success, or a logged failure.
     */
    override fun notifyNetworkInterfaceChange(completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.notifyNetworkInterfaceChange()
            completion(Result.success(Unit))
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e))
        }
    }

    /**
     * A failure goes to completion without a log entry.
     */
    override fun requestBlockListUpdate(completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.requestBlockListUpdate()
            completion(Result.success(Unit))
        } catch (e: Exception) {
            completion(Result.failure(e))
        }
    }

    /**
     * Passed straight to the constructor's audio observer on the calling thread, not on the
     * dispatcher.
     */
    override fun onChangeAudioDevice(deviceJson: String) {
        audioObserver.onChangeAudioDevice(deviceJson)
    }

    /**
     * Fire-and-forget: nothing is returned to the caller, and a native failure is only logged at
     * info level.
     */
    override fun onMicrophoneLost() {
        launch {
            try {
                nativeCore.onMicrophoneLost()
            } catch (e: Exception) {
                Logger.info(e.toString());
            }
        }
    }

    /**
     * Works like onMicrophoneLost: the native timeout notice runs on the dispatcher and failures
     * are only logged at info level.
     */
    override fun onSessionTimeoutTimerExpired() {
        launch {
            try {
                nativeCore.notifySessionTimeout();
            } catch (e: Exception) {
                Logger.info(e.toString());
            }
        }
    }

    /**
     * Each share-screen method from here on passes its JSON to the native core unchanged and
     * reports success only after that call returns.
     */
    override fun requestShareScreen(requestShareScreenJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.requestShareScreen(requestShareScreenJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    /**
     * Errors are logged and then passed to completion.
     */
    override fun sendShareScreenPointer(sendShareScreenPointerJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.sendShareScreenPointer(sendShareScreenPointerJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    override fun sendShareScreenReaction(sendShareScreenReactionJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.sendShareScreenReaction(sendShareScreenReactionJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    /**
     * Errors are logged and then passed to completion.
     */
    override fun setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    override fun setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    override fun setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            Logger.error(e);
            completion(Result.failure(e));
        }
    }

    /**
     * The two watching calls report failures to completion without logging them.
     */
    override fun stopWatchingShareScreen(streamerInfoJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.stopWatchingShareScreen(streamerInfoJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            completion(Result.failure(e));
        }
    }

    /**
     * Success is reported only after the native call returns without throwing.
     */
    override fun startWatchingShareScreen(startWatchingJson: String, completion: (Result<Unit>) -> Unit): Job = launch {
        try {
            nativeCore.startWatchingShareScreen(startWatchingJson);
            completion(Result.success(Unit));
        } catch (e: Exception) {
            completion(Result.failure(e));
        }
    }
}
