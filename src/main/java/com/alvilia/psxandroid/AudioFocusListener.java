package com.alvilia.psxandroid;

/** Told when the app gains or loses the audio focus it asked for. */
public interface AudioFocusListener {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean transientLoss);
}
