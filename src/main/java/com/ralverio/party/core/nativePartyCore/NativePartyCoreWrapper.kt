/*
 * Connects Kotlin callers and the JNI library "partycore" in both directions. Outgoing requests go
 * from a public method to a private callNative forwarder and then to an external function. Each
 * public method turns a negative native status into a PartyException with
 * PartyErrorCode.MIRANDA_CORE. Calls coming in from native either answer synchronously through the
 * observer, or use launch to move onto the injected dispatcher before touching the observer or a
 * completion lambda. Joining and leaving take two steps: the completion given to
 * nativeCreateJoinSession or nativeLeaveSession has the same type as the one received by the
 * matching success and failure callbacks, which invoke it on the dispatcher.
 */
package com.ralverio.party.core.nativePartyCore

import com.ralverio.party.core.PartyErrorCode
import com.ralverio.party.core.PartyException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import com.ralverio.party.core.PartyCoreObserver
import resources.Logger

/**
 * The observer receives lifecycle, keep-alive and event calls from native. The dispatcher is the
 * only context for coroutines started here. With initializeNative set to false, neither
 * loadLibrary nor nativeInitialize runs, and any external call on the instance then fails with
 * UnsatisfiedLinkError because no native binding exists.
 */
class NativePartyCoreWrapper(
        private val observer: PartyCoreObserver,
        private val dispatcher: CoroutineDispatcher,
        initializeNative: Boolean = true
        ) : CoroutineScope /* nativeから呼び出されるメソッド */ {

    /**
     * The scope context is only the dispatcher, with no Job. Each launch below therefore starts an
     * independent coroutine that cannot be cancelled through this scope and is not tied to the
     * wrapper's lifetime.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher

    init {
        if (initializeNative) {
            // Must run before nativeInitialize, because the JVM binds external functions only once
            // their library is loaded. The JVM maps the name "partycore" to a platform file name
            // such as libpartycore.so.
            System.loadLibrary("partycore")
            // The initialize status is only logged. Unlike the public request methods below, a
            // negative value here raises no exception, so construction completes whatever native
            // returns.
            callNativeInitialize().let { result ->
                Logger.log("callNativeInitialize result = $result")
            }
        }
    }

    /**
     * The completion lambda goes to native together with the request json. onJoinSessionSuccess
     * and onJoinSessionFailure take a completion of this same type, so native can hand the lambda
     * back there later.
     */
    external fun nativeCreateJoinSession(json: String, completion: (Result<String>) -> Unit): Int
    /**
     * JNI binds every external function through its package, class and method name. Renaming one,
     * changing its parameter types or moving this class breaks linking at the first call, not at
     * load time.
     */
    external fun nativeInitialize(): Int
    external fun nativeKickOutFromRoomSession(accountId: String): Int
    /**
     * Same hand-off as nativeCreateJoinSession, but the completion is typed Result<Unit>, matching
     * onLeaveSessionSuccess and onLeaveSessionFailure.
     */
    external fun nativeLeaveSession(completion: (Result<Unit>) -> Unit): Int
    external fun nativeNotifyFreeCommunicationFlagOff(): Int
    external fun nativeNotifyNetworkInterfaceChange(): Int
    external fun nativeNotifySessionTimeout(): Int
    external fun nativeOnMicrophoneLost(): Int
    external fun nativeRequestShareScreen(requestShareScreen: String): Int
    external fun nativeSetMemberVolume(memberVolumeJson: String): Int
    external fun nativeToggleMemberMute(accountId: String, platform: String): Int
    external fun nativeToggleMicMute(accountId: String): Int
    external fun nativeUpdateRoomSessionSetting(settingJson: String): Int
    external fun nativeUpdatePartySetting(json: String): Int
    external fun nativeRequestBlockListUpdate(): Int
    external fun nativeUpdateShareScreenAudioVolume(audioVolumeJson: String): Int
    external fun nativeStartWatchingShareScreen(startWatchingJson: String): Int
    external fun nativeStopWatchingShareScreen(streamerInfoJson: String): Int
    external fun nativeSetWatchMaxResolution(resolutionJson: String): Int
    external fun nativeSendShareScreenReaction(sendShareScreenReactionJson: String): Int
    external fun nativeSendShareScreenPointer(sendShareScreenPointerJson: String): Int
    external fun nativeSetShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String): Int
    external fun nativeSetShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String): Int
    external fun nativeSetShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String): Int


    // Wrappers that call into native code:
    private fun callNativeCreateJoinSession(json: String, completion: (Result<String>) -> Unit): Int {
        // Each private callNative function passes its arguments on unchanged and returns the raw
        // native status. The negative-status check exists only in the public methods below.
        return nativeCreateJoinSession(json, completion)
    }

    private fun callNativeInitialize(): Int {
        return nativeInitialize()
    }

    private fun callNativeKickOutFromRoomSession(accountId: String): Int {
        return nativeKickOutFromRoomSession(accountId)
    }

    private fun callNativeLeaveSession(completion: (Result<Unit>) -> Unit): Int {
        return nativeLeaveSession(completion)
    }

    private fun callNativeNotifyFreeCommunicationFlagOff(): Int {
        return nativeNotifyFreeCommunicationFlagOff()
    }

    private fun callNativeNotifyNetworkInterfaceChange(): Int {
        return nativeNotifyNetworkInterfaceChange()
    }

    private fun callNativeNotifySessionTimeout(): Int {
        return nativeNotifySessionTimeout()
    }

    private fun callNativeOnMicrophoneLost(): Int {
        return nativeOnMicrophoneLost()
    }

    private fun callNativeRequestShareScreen(requestShareScreenJson: String): Int {
        return nativeRequestShareScreen(requestShareScreenJson)
    }

    private fun callNativeSetMemberVolume(memberVolumeJson: String): Int {
        return nativeSetMemberVolume(memberVolumeJson)
    }

    private fun callNativeToggleMemberMute(accountId: String, platform: String): Int {
        return nativeToggleMemberMute(accountId, platform)
    }

    private fun callNativeToggleMicMute(accountId: String): Int {
        return nativeToggleMicMute(accountId)
    }

    private fun callNativeUpdateRoomSessionSetting(settingJson: String): Int {
        return nativeUpdateRoomSessionSetting(settingJson)
    }

    private fun callNativeUpdatePartySetting(json: String): Int {
        return nativeUpdatePartySetting(json)
    }

    private fun callNativeRequestBlockListUpdate(): Int {
        return nativeRequestBlockListUpdate()
    }

    private fun callNativeUpdateShareScreenAudioVolume(audioVolumeJson: String): Int {
        return nativeUpdateShareScreenAudioVolume(audioVolumeJson)
    }

    private fun callNativeStartWatchingShareScreen(startWatchingJson: String): Int {
        return nativeStartWatchingShareScreen(startWatchingJson)
    }

    private fun callNativeStopWatchingShareScreen(streamerInfoJson: String): Int {
        return nativeStopWatchingShareScreen(streamerInfoJson)
    }

    private fun callNativeSetWatchMaxResolution(resolutionJson: String): Int {
        return nativeSetWatchMaxResolution(resolutionJson)
    }

    private fun callNativeSendShareScreenReaction(sendShareScreenReactionJson: String): Int {
        return nativeSendShareScreenReaction(sendShareScreenReactionJson)
    }

    private fun callNativeSendShareScreenPointer(sendShareScreenPointerJson: String): Int {
        return nativeSendShareScreenPointer(sendShareScreenPointerJson)
    }

    private fun callNativeSetShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String): Int {
        return nativeSetShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson)
    }

    private fun callNativeSetShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String): Int {
        return nativeSetShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson)
    }

    private fun callNativeSetShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String): Int {
        return nativeSetShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson)
    }

    // native function from java
    @Throws(PartyException::class)
    fun createJoinSession(json: String, completion: (Result<String>) -> Unit): Int {
        // Unlike the other request methods, this returns the status when it is not negative. A
        // native 3 comes back as 3, while -1 throws PartyException with a message ending
        // "returned: -1". This method never calls completion itself; it only hands it to native.
        return callNativeCreateJoinSession(json, completion).also { result ->
            Logger.log("Native partyCore.createJoinSession returned: $result")
            // Zero counts as success; only values below zero throw. The exception leaves from
            // inside also, before the return, so a caller gets either a non-negative status or the
            // exception.
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.createJoinSession returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun kickOutFromRoomSession(accountId: String) {
        // The status is logged, checked and then discarded, so callers learn only whether it was
        // negative.
        callNativeKickOutFromRoomSession(accountId).also { result ->
            Logger.log("Native partyCore.kickOutFromRoomSetting returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.kickOutFromRoomSetting returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun leaveSession(completion: (Result<Unit>) -> Unit) {
        // A negative status throws at once, on the caller's thread. The completion is not called
        // here, so after a throw the caller should not expect it to fire for this request.
        callNativeLeaveSession(completion).also { voidResult ->
            if(voidResult < 0){
                throw PartyException(
                    PartyErrorCode.MIRANDA_CORE,
                    "Native partyCore.leaveSession returned: $voidResult"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun notifyFreeCommunicationFlagOff() {
        callNativeNotifyFreeCommunicationFlagOff().also { result ->
            Logger.log("Native partyCore.notifyFreeCommunicationFlagOff returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.notifyFreeCommunicationFlagOff returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun notifyNetworkInterfaceChange() {
        // Takes no arguments; native gets only the fact that a change happened, so any detail
        // about the new interface must come from native's own state.
        callNativeNotifyNetworkInterfaceChange().also { result ->
            Logger.log("Native partyCore.notifyNetworkInterfaceChange returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.notifyNetworkInterfaceChange returned: $result"

                )
            }
        }
    }

    @Throws(PartyException::class)
    fun notifySessionTimeout() {
        callNativeNotifySessionTimeout().also { result ->
            Logger.log("Native partyCore.notifySessionTimeout returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.notifySessionTimeout returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun onMicrophoneLost() {
        // This method writes no log line, so a failure shows up only as the thrown PartyException.
        callNativeOnMicrophoneLost().also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                    "Native partyCore.onMicrophoneLost returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun requestShareScreen(requestShareScreenJson: String) {
        // The json string passes through without any parsing or validation on this side. A
        // malformed string can only be reported back through the native status.
        callNativeRequestShareScreen(requestShareScreenJson).also { result ->
            Logger.log("Native partyCore.requestShareScreen returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.requestShareScreen returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun setMemberVolume(memberVolumeJson: String) {
        callNativeSetMemberVolume(memberVolumeJson).also { result ->
            Logger.log("Native partyCore.setMemberVolume returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.setMemberVolume returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun toggleMemberMute(accountId: String, platform: String) {
        // accountId and platform go to native as two separate strings, in this order, matching the
        // external declaration.
        callNativeToggleMemberMute(accountId, platform).also { result ->
            Logger.log("Native partyCore.toggleMemberMute returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.toggleMemberMute returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun toggleMicMute(accountId: String) {
        callNativeToggleMicMute(accountId).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.toggleMicMute returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun updateRoomSessionSetting(settingJson: String) {
        callNativeUpdateRoomSessionSetting(settingJson).also { result ->
            Logger.log("Native partyCore.updateRoomSessionSetting returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.updateRoomSessionSetting returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun updatePartySetting(json: String) {
        callNativeUpdatePartySetting(json).also { result ->
            Logger.log("Native partyCore.updatePartySetting returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.updatePartySetting returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun requestBlockListUpdate() {
        callNativeRequestBlockListUpdate().also { result ->
            Logger.log("Native partyCore.requestBlockListUpdate returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.requestBlockListUpdate returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun updateShareScreenAudioVolume(audioVolumeJson: String) {
        callNativeUpdateShareScreenAudioVolume(audioVolumeJson).also { result ->
            Logger.log("Native partyCore.updateShareScreenAudioVolume returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.updateShareScreenAudioVolume returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun startWatchingShareScreen(startWatchingJson: String) {
        callNativeStartWatchingShareScreen(startWatchingJson).also { result ->
            Logger.log("Native partyCore.startWatchingShareScreen returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.startWatchingShareScreen returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun stopWatchingShareScreen(streamerInfoJson: String) {
        callNativeStopWatchingShareScreen(streamerInfoJson).also { result ->
            Logger.log("Native partyCore.stopWatchingShareScreen returned: $result")
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.stopWatchingShareScreen returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun setWatchMaxResolution(resolutionJson: String){
        // Same contract as the other request methods: non-negative statuses are dropped after
        // logging, and negative ones throw.
        callNativeSetWatchMaxResolution(resolutionJson).also{ result ->
            Logger.log("Native partyCore.setWatchMaxResolution returned: $result")
            if(result < 0) {
                throw PartyException(
                    PartyErrorCode.MIRANDA_CORE,
                    "Native partyCore.setWatchMaxResolution returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun sendShareScreenReaction(sendShareScreenReactionJson: String) {
        // Like the other reaction and pointer methods below, this writes no log line. Failures are
        // visible only through the thrown PartyException.
        callNativeSendShareScreenReaction(sendShareScreenReactionJson).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.sendShareScreenReaction returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun sendShareScreenPointer(sendShareScreenPointerJson: String) {
        callNativeSendShareScreenPointer(sendShareScreenPointerJson).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.sendShareScreenPointer returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String) {
        callNativeSetShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.setShareScreenReactionSendingMode returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String) {
        callNativeSetShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.setShareScreenPointerSendingReady returned: $result"
                )
            }
        }
    }

    @Throws(PartyException::class)
    fun setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String) {
        callNativeSetShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson).also { result ->
            if (result < 0) {
                throw PartyException(
                        PartyErrorCode.MIRANDA_CORE,
                        "Native partyCore.setShareScreenWatcherInteractionViewable returned: $result"
                )
            }
        }
    }

    // From Native to java

    fun onFinishJoining() {
        // Runs observer.start on the dispatcher, not on the native calling thread, and returns to
        // native at once without waiting for it. Its order relative to other launched callbacks
        // depends on the dispatcher.
        launch {
            observer.start()
        }
    }

    fun onFinishLeaving() {
        // Same hand-off as onFinishJoining: observer.shutdown runs later on the dispatcher, and
        // native continues immediately.
        launch {
            observer.shutdown()
        }
    }

    fun onChangeKeepAliveStatusTypeToVoiceChat(): Int {
        // This cannot be launched, because native receives the observer's Int as the return value.
        // The observer therefore runs synchronously on whatever thread native uses for the call.
        return observer.onChangeKeepAliveStatusTypeToVoiceChat()
    }

    fun onChangeKeepAliveStatusTypeToIdle(): Int {
        // Same synchronous path as the voice-chat variant: the observer's Int goes straight back
        // to native.
        return observer.onChangeKeepAliveStatusTypeToIdle()
    }

    fun onJoinSessionSuccess(json: String, completion: (Result<String>) -> Unit){
        // completion receives the native json as its success value, on the dispatcher, so caller
        // code never runs on the native thread that delivered the result.
        launch {
            completion(Result.success(json))
        }
    }

    fun onLeaveSessionSuccess(json: String, completion: (Result<Unit>) -> Unit) {
        // completion receives Result.success(Unit) on the dispatcher, after native has already
        // returned from this call.
        launch {
            completion(Result.success(Unit))
        }
    }

    /**
     * The native json travels inside the NativePartyCoreRejectionError, so the caller can read native detail from
     * the failure. Result.failure requires NativePartyCoreRejectionError to be a Throwable.
     */
    fun onLeaveSessionFailure(json: String, completion: (Result<Unit>) -> Unit) {
        launch {
            // The error code "LEAVE_SESSION_FAILURE" and the message are fixed, so only the json
            // differs between failures.
            completion(Result.failure(NativePartyCoreRejectionError(
                "LEAVE_SESSION_FAILURE", "LeaveSession failed.", json
            )))
        }
    }

    fun onJoinSessionFailure(userInfoJson: String,completion: (Result<String>) -> Unit) {
        // Mirrors onLeaveSessionFailure for joins. completion receives a failure carrying
        // "CREATE_JOIN_SESSION_FAILURE", a fixed message and the native userInfoJson.
        launch {
            completion(
                Result.failure(NativePartyCoreRejectionError("CREATE_JOIN_SESSION_FAILURE", "createJoinSession failed.", userInfoJson))
            )
        }
    }

    fun onNotifyPartyCoreEvent(eventName: String, eventJson: String) {
        // Both eventName and eventJson pass unchanged to observer.dispatchEvent on the dispatcher;
        // nothing here filters events or reads their payload.
        launch {
            observer.dispatchEvent(eventName, eventJson)
        }
    }
}
