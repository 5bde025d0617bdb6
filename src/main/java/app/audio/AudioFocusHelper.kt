/*
 * Requests and releases transient voice-communication audio focus through the system AudioManager,
 * and calls the supplied callback when focus is lost transiently. One AudioFocusRequest is built
 * at construction and reused by requestFocus and abandonFocus, so abandoning releases the same
 * request that was made. Request results and focus changes are only logged. Exceptions from either
 * call are caught and logged, never rethrown.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import resources.Logger

class AudioFocusHelper(private val onFocusLost: () -> Unit) {

    /**
     * Only AUDIOFOCUS_LOSS_TRANSIENT triggers onFocusLost; permanent loss and duckable loss are
     * only logged.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        logFocusChange(focusChange)
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            onFocusLost()
        }
    }

    private fun logFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> Logger.log("AUDIOFOCUS_LOSS")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Logger.log("AUDIOFOCUS_LOSS_TRANSIENT")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Logger.log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            AudioManager.AUDIOFOCUS_GAIN -> Logger.log("AUDIOFOCUS_GAIN")
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> Logger.log("AUDIOFOCUS_GAIN_TRANSIENT")
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> Logger.log("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK")
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> Logger.log("AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE")
            else -> {
                Logger.log("AUDIOFOCUS UNKNOWN")
            }
        }
    }

    /**
     * Declared after focusChangeListener because properties initialize in order, so the listener
     * already exists when it is passed to the builder.
     */
    private val focusRequest: AudioFocusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setOnAudioFocusChangeListener(focusChangeListener)
            }
            .build()

    private fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Granted, failed and delayed results are only logged, so the caller cannot tell which one
     * occurred.
     */
    fun requestFocus(context: Context) {
        try {
            val requestFocus = getAudioManager(context).requestAudioFocus(focusRequest)
            when (requestFocus) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> Logger.log("AUDIOFOCUS_REQUEST_FAILED")
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Logger.log("AUDIOFOCUS_REQUEST_GRANTED")
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> Logger.log("AUDIOFOCUS_REQUEST_DELAYED")
            }
        } catch (e: Exception) {
            val message: String? = e.message
            Logger.log(message.toString())
        }
    }

    /**
     * Abandons the same focusRequest object that requestFocus used.
     */
    fun abandonFocus(context: Context) {
        try {
            getAudioManager(context).abandonAudioFocusRequest(focusRequest)
        } catch (e: Exception) {
            val message: String? = e.message
            Logger.log(message.toString())
        }
    }
}
