/*
 * Attaches the platform noise suppressor and acoustic echo canceler to an audio session. Call
 * enable with the session id first, then call release to free whichever effects were created.
 */
package com.ralverio.party.audio

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import resources.Logger

/**
 *  Audio applying class for AudioEffect
 */
class PartyAudioEffects {
    /**
     * Stays null when the effect is unavailable or its creation throws, so release then skips it.
     */
    private var noiseSuppressor: NoiseSuppressor? = null
    private var acousticEchoCanceler: AcousticEchoCanceler? = null

    init {
        Logger.log("instance is created")
    }

    /**
     * Enable(apply) AudioEffect.
     * @param sessionId session id.
     */
    fun enable(sessionId: Int) {
        Logger.log("sessionId: $sessionId")

        // Each effect is checked, created and enabled on its own, so a failure in one does not
        // stop the other.
        if (NoiseSuppressor.isAvailable()) {
            try {
                noiseSuppressor = NoiseSuppressor.create(sessionId)
                // setEnabled returns 0 on success; a null effect also takes the failure branch
                // because null is not equal to 0.
                if (noiseSuppressor?.setEnabled(true) != 0) {
                    Logger.log("enable NoiseSuppressor failed")
                }
            } catch (e: Throwable) {
                Logger.log("Warning enable NoiseSuppressor failed with exception")
                Logger.log(e.message.toString())
            }
        } else {
            Logger.log("NoiseSuppressor is not available")
        }

        if (AcousticEchoCanceler.isAvailable()) {
            try {
                acousticEchoCanceler = AcousticEchoCanceler.create(sessionId)
                if (acousticEchoCanceler?.setEnabled(true) != 0) {
                    Logger.log("enable AcousticEchoCanceler failed")
                }
            } catch (e: Throwable) {
                Logger.log("Warning enable AcousticEchoCanceler failed with exception")
                Logger.log(e.message.toString())
            }
        } else {
            Logger.log("AcousticEchoCanceler is not available")
        }
    }

    /**
     * Release AudioEffect.
     */
    fun release() {
        // Only the effects stored by the latest enable call are released.
        acousticEchoCanceler?.release()
        noiseSuppressor?.release()
    }
}
