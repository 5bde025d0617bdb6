package com.alvilia.psxandroid;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives up the music stream's audio focus, telling the listener of gains and losses. */
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusController(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            listener.onGainedAudioFocus();
        } else if (focusChange < 0) {
            listener.onLostAudioFocus(focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
