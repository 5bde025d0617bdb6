/*
 * Declares the asynchronous operations of the party core. Each method takes its input mostly as a
 * JSON string and returns immediately with a coroutine Job. The outcome is reported later through
 * a completion callback that carries a Result. Only create and getChannelId deliver a String on
 * success; every other method completes with Result<Unit>, so success carries no data.
 */
package com.ralverio.party.core

import android.content.Context
import kotlinx.coroutines.Job as x0_2

interface PartyCoreApi {
    /**
     * Needs an Android Context and the initial parameter JSON, and its success value is a String.
     */
    fun create(
        context: Context, initialParamJson: String, completion: (Result<String>) -> Unit
    ): x0_2

    fun initialize(context: Context, completion: (Result<Unit>) -> Unit): x0_2

    fun setStreamerInfo(
        streamerInfoJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setSetting(settingJson: String, completion: (Result<Unit>) -> Unit): x0_2

    fun setShareScreenReactionSendingMode(
        setShareScreenReactionSendingModeJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    /**
     * Unlike most calls, takes plain title, message and replacement strings instead of one JSON
     * payload.
     */
    fun showMessage(
        title: String,
        message: String,
        replaceMessage: String,
        completion: (Result<Unit>) -> Unit
    ): x0_2

    fun startWatching(
        startWatchingJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setResolution(resolutionJson: String, completion: (Result<Unit>) -> Unit): x0_2

    fun addAccount(
        accountId: String, platform: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun getAccountInfo(
        accountId: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun requestShareScreen(
        requestShareScreenJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setAudioVolume(
        audioVolumeJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setMemberVolume(
        memberVolumeJson: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun dispose(completion: (Result<Unit>) -> Unit): x0_2

    fun clear(completion: (Result<Unit>) -> Unit): x0_2

    /**
     * The channel id arrives as the Result's String value when the call succeeds.
     */
    fun getChannelId(completion: (Result<String>) -> Unit): x0_2

    fun getAccountStatus(
        accountId: String, completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setShareScreenPointerSendingReady(
        setShareScreenPointerSendingReadyJson: String,
        completion: (Result<Unit>) -> Unit
    ): x0_2

    fun setShareScreenWatcherInteractionViewable2(
        setShareScreenWatcherInteractionViewableJson: String,
        completion: (Result<Unit>) -> Unit
    ): x0_2

    fun sendShareScreenPointer(
        sendShareScreenPointerJson: String,
        completion: (Result<Unit>) -> Unit
    ): x0_2

    fun sendShareScreenReaction(
        sendShareScreenReactionJson: String,
        completion: (Result<Unit>) -> Unit
    ): x0_2

    fun leaveChannel(completion: (Result<Unit>) -> Unit): x0_2

    fun sendMessage(json: String, completion: (Result<Unit>) -> Unit): x0_2

    fun getStatus(
        completion: (Result<Unit>) -> Unit
    ): x0_2
}
