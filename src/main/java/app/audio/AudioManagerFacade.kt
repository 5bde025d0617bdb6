/*
 * Wraps the system AudioManager for a voice session. start and stop switch the audio mode between
 * in-communication and normal, and the other members read or set the routing: devices,
 * speakerphone and Bluetooth SCO.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * The voice chat's access to Android's AudioManager: communication mode while a session runs,
 * the device list, speakerphone and Bluetooth SCO.
 */
class AudioManagerFacade(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun start() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun stop() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun getDevices(flags: Int): Array<AudioDeviceInfo> = audioManager.getDevices(flags)

    var isSpeakerphoneOn: Boolean
        get() = audioManager.isSpeakerphoneOn
        set(value) {
            audioManager.isSpeakerphoneOn = value
        }

    fun toggleSpeakerphone() {
        // The current state is read from AudioManager each time, so the toggle also follows
        // changes made outside this class.
        isSpeakerphoneOn = !isSpeakerphoneOn
    }

    fun startBluetoothSco() {
        audioManager.startBluetoothSco()
        audioManager.isBluetoothScoOn = true
    }

    fun stopBluetoothSco() {
        // Stopping reverses the start order: the SCO flag goes off before the link is stopped.
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
    }
}
