/*
 * Asynchronous operations for a voice-chat party session. Each one starts work, returns a kotlinx
 * Job, and later reports its outcome through a Result callback. Most parameters are passed as JSON
 * strings. Most operations report Unit, but createJoinSession and getSupportedMaxResolution return
 * a String. Because the caller gets a Job back, it can track or cancel the work with the standard
 * coroutine API.
 */
package com.ralverio.party.core

import android.content.Context
import kotlinx.coroutines.Job

interface PartyCoreInterface {
    /**
     * Needs an Android Context plus the initial parameters as JSON. It is the only join entry
     * point and yields a String result.
     */
    fun createJoinSession(context: Context, initialParamJson: String, completion: (Result<String>) -> Unit): Job
    fun leaveSession(completion: (Result<Unit>) -> Unit): Job
    fun updatePartySetting(json: String, completion: (Result<Unit>) -> Unit): Job
    fun toggleMicMute(accountId: String, completion: (Result<Unit>) -> Unit): Job
    fun setMemberVolume(memberVolumeJson: String, completion: (Result<Unit>) -> Unit): Job
    /**
     * Needs a Context as well, unlike the other toggles, which are keyed by account.
     */
    fun toggleSpeaker(context: Context, completion: (Result<Unit>) -> Unit): Job
    fun updateShareScreenAudioVolume(audioVolumeJson: String, completion: (Result<Unit>) -> Unit): Job
    fun requestBlockListUpdate(completion: (Result<Unit>) -> Unit): Job
    fun notifyNetworkInterfaceChange(completion: (Result<Unit>) -> Unit): Job
    /**
     * Takes no input and returns the resolution as a String.
     */
    fun getSupportedMaxResolution(completion: (Result<String>) -> Unit): Job
    fun startWatchingShareScreen(startWatchingJson: String, completion: (Result<Unit>) -> Unit): Job
    fun stopWatchingShareScreen(streamerInfoJson: String, completion: (Result<Unit>) -> Unit): Job
    fun setWatchMaxResolution(resolutionJson: String, completion: (Result<Unit>) -> Unit): Job
    fun updateRoomSessionSetting(settingJson: String, completion: (Result<Unit>) -> Unit): Job
    fun kickOutFromRoomSession(accountId: String, completion: (Result<Unit>) -> Unit): Job
    /**
     * Identifies the target member by both the account ID and the platform string.
     */
    fun toggleMemberMute(
        accountId: String, platform: String, completion: (Result<Unit>) -> Unit
    ): Job

    fun notifyFreeCommunicationFlagOff(completion: (Result<Unit>) -> Unit): Job
    /**
     * Passes the title, message and replacement message through as plain strings rather than JSON.
     */
    fun startForegroundService(
        title: String, message: String, replaceMessage: String, completion: (Result<Unit>) -> Unit
    ): Job
    fun requestShareScreen(requestShareScreenJson: String, completion: (Result<Unit>) -> Unit): Job
    fun sendShareScreenPointer(sendShareScreenPointerJson: String, completion: (Result<Unit>) -> Unit): Job
    fun sendShareScreenReaction(sendShareScreenReactionJson: String, completion: (Result<Unit>) -> Unit): Job
    fun setShareScreenPointerSendingReady(setShareScreenPointerSendingReadyJson: String, completion: (Result<Unit>) -> Unit): Job
    fun setShareScreenReactionSendingMode(setShareScreenReactionSendingModeJson: String, completion: (Result<Unit>) -> Unit): Job
    fun setShareScreenWatcherInteractionViewable(setShareScreenWatcherInteractionViewableJson: String, completion: (Result<Unit>) -> Unit): Job
}
