/*
 * Signals a successful scan to the user. The constructor loads one sound into a single-stream
 * SoundPool. fire vibrates when the device has a vibrator and otherwise plays the sound. dispose
 * releases the pool and cancels any vibration. The base camera view builds a new instance on each
 * capture start and disposes it on stop.
 */
package com.draratro.sie.react.ocr.internal.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.alvilia.psxandroid.R;
import com.draratro.sie.react.util.LogUtils;

public class Feedback {

    private static final String TAG = Feedback.class.getSimpleName();

    private final Context mContext;

    private SoundPool mSoundPool;
    private int mSoundId;
    private Vibrator mVibrator;

    public Feedback(Context context) {
        mContext = context;
        loadSound();
    }

    /**
     * Any exception is logged by its class name only, so a feedback failure never propagates into
     * the OCR flow.
     */
    public void fire() {
        try {
            if (hasVibrator()) {
                startVibrate();
            } else {
                startSound();
            }
        } catch (Exception e) {
            LogUtils.w(TAG, e.getClass().getSimpleName());
        }
    }

    public void dispose() {
        stopSound();
        stopVibrate();
    }

    private boolean hasVibrator() {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    private void startVibrate() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // No initial delay, then 100 ms on, 100 ms off and 100 ms on. A repeat index of -1 plays
        // the pattern once.
        long[] pattern = {0, 100, 100, 100};
        mVibrator.vibrate(pattern, -1);
    }

    private void stopVibrate() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadSound() {
        // API 21 and later use the builders, with attributes mapped to the music stream. Older
        // versions use the constructor with the same stream and one simultaneous stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attrs)
                    .setMaxStreams(1)
                    .build();
        } else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // startSound plays this id, which is loaded at priority 1.
        mSoundId = mSoundPool.load(mContext, R.raw.se_voucher, 1);
    }

    private void startSound() {
        mSoundPool.play(mSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    private void stopSound() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

}
