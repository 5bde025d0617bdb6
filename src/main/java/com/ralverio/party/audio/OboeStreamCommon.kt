package com.ralverio.party.audio

import app.audio.AudioDeviceManager
import app.audio.AudioDeviceObserver
import resources.Logger

/**
 * Common class of Oboe audio stream.
 * @constructor
 * @param nativeHandle Handle to native class.
 */
class OboeStreamCommon(private val nativeHandle: Long): AudioDeviceObserver {

    /**
     * Restarts the native stream identified by nativeHandle on the given input and output device
     * ids.
     */
    external fun nativeRestart(nativeHandle: Long, inputDeviceId: Int, outputDeviceId: Int)

    fun callNativeRestart(nativeHandle: Long, inputDeviceId: Int, outputDeviceId: Int) {
        nativeRestart(nativeHandle, inputDeviceId, outputDeviceId)
    }

    /**
     * Start observing audio device.
     *
     */
    fun start() {
        resources.Logger.log("OboeStreamCommon start")
        // Registers this object with AudioDeviceManager; call stop() to unregister it.
        AudioDeviceManager.addObserver(this)
    }

    /**
     * Stop observing audio device.
     *
     */
    fun stop() {
        resources.Logger.log("OboeStreamCommon stop")
        AudioDeviceManager.removeObserver(this)
    }

    override fun onMicrophoneLost() {
    }

    /**
     * change audio device callback.
     * @param deviceJson String representing device information.
     */
    override fun onChangeAudioDevice(deviceJson: String) {
        Logger.log("VoicePort Kt onChangeAudioDevice $deviceJson")
    }

    fun isCallStateBusy(): Boolean {
        return AudioDeviceManager.isInCall()
    }

    /**
     * True returns the current input device id, false the output device id.
     */
    fun getDeviceId(input: Boolean): Int {
        return if(input) AudioDeviceManager.inputDeviceId else AudioDeviceManager.outputDeviceId
    }
}
