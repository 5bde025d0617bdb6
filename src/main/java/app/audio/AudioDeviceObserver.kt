/*
 * Callback contract through which AudioDeviceManager reports microphone loss and JSON device
 * changes.
 */
package app.audio

interface AudioDeviceObserver {
    fun onMicrophoneLost()
    fun onChangeAudioDevice(
        deviceJson: String,
    )
}
