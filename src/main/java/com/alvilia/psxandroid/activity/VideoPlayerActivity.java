/*
 * Plays the video named by the intent's "url" extra in a VideoView with media controls. A delayed
 * handler message shows a cancelable progress dialog if the video is not prepared within 500 ms,
 * and preparing or failing removes it. The playback position is saved in onStop and restored in
 * onStart once the player is prepared; audio focus is requested on start, resume and preparation
 * and abandoned on stop. After an error, the completion callback finishes the activity.
 */
package com.alvilia.psxandroid.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alvilia.psxandroid.AudioFocusController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;

public class VideoPlayerActivity extends BaseActivity implements AudioFocusListener {

    private final static String TAG = VideoPlayerActivity.class.getSimpleName();

    public static final int WHAT_SHOW_PROGRESS = 1;

    private VideoView videoView = null;
    /**
     * Set only once the video is prepared; the lifecycle methods treat it as the sign that seeking
     * and position reads are possible.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Position in milliseconds captured in onStop and sought back to in onStart.
     */
    private int savedPosition = 0;
    private Uri videoUri = null;

    private ProgressDialog progressDialog;
    /**
     * Set by the error listener so the completion callback can tell a failure from a normal end.
     */
    private boolean errorOccurred;

    private ActivityHandler handler;

    private AudioFocusController audioFocus;

    @Override
    public void onCreate(Bundle savedInstanceStage) {
        super.onCreate(savedInstanceStage);

        errorOccurred = false;

        readUrlFromIntent(getIntent());
        audioFocus = new AudioFocusController(this.getApplicationContext(), this);

        handler = new ActivityHandler(this);
        // If preparation takes longer than 500 ms the handler shows the progress dialog;
        // hideProgressDialog removes this message, so a fast start never shows it.
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_SHOW_PROGRESS), 500);

        initActivity();
        setContentView(R.layout.layout_activity_video_play);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(videoUri);
        videoView.setMediaController(new MediaController(this));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                hideProgressDialog();
                VideoPlayerActivity.this.mediaPlayer = mediaPlayer;
                // releaseVideo nulls videoView, so a prepare callback arriving after release does
                // not start playback.
                if (null != videoView) {
                    videoView.start();
                    requestAudioFocus();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                Logger.info(TAG, "onError:" + what);
                errorOccurred = true;
                hideProgressDialog();
                // Returning false lets the default error handling run and the completion listener
                // be called, which then finishes the activity.
                return false;
            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(final MediaPlayer mp) {
                Logger.info(TAG, "onCompletion:" + errorOccurred);
                // A normal end of playback leaves the activity open.
                if (errorOccurred) {
                    VideoPlayerActivity.this.finish();
                }
            }
        });
    }

    /*** UI lifecycle ***/

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        // Releases only when finishing; otherwise onStop pauses and keeps the video for onStart.
        if (isFinishing()) {
            releaseVideo();
        }
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
        // Reset first so a stop before preparation leaves no stale position; the position is read
        // only once the player exists.
        savedPosition = 0;
        if (null != videoView) {
            if (null != mediaPlayer) {
                savedPosition = videoView.getCurrentPosition();
            }
            videoView.pause();
        }
        abandonAudioFocus();
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
        requestAudioFocus();
        if (null != videoView) {
            // A prepared player seeks back to the saved position and plays; before preparation
            // resume is used instead.
            if (null != mediaPlayer) {
                videoView.seekTo(savedPosition);
                videoView.start();
            } else {
                videoView.resume();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        requestAudioFocus();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // releaseVideo nulls videoView, so calling it here after onPause already released the
        // video does nothing.
        releaseVideo();
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.info(TAG, "onGainedAudioFocus");
    }

    @Override
    public void onLostAudioFocus(final boolean lossTransient) {
        Logger.info(TAG, "onLostAudioFocus:" + lossTransient);
        // Any focus loss, transient or not, pauses playback, and onGainedAudioFocus only logs, so
        // playback is not resumed automatically.
        if (null != videoView) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    /*** private methods ***/

    private boolean requestAudioFocus() {
        return audioFocus.requestFocus();
    }

    private boolean abandonAudioFocus() {
        return audioFocus.abandonFocus();
    }

    /**
     * Leaves videoUri null when the intent or its extras are missing.
     */
    private void readUrlFromIntent(final Intent intent) {
        if (null != intent) {
            final Bundle bundle = intent.getExtras();
            if (null != bundle) {
                videoUri = Uri.parse(bundle.getString("url"));
            }
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(VideoPlayerActivity.this, R.style.CustomProgressDialog) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.layout_dialog_progress);
            }
        };
        // Back cancels the dialog and finishes the activity, while touches outside it are ignored.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Drops a pending show message first, so hiding before the 500 ms delay keeps the dialog
        // from appearing at all.
        handler.removeMessages(WHAT_SHOW_PROGRESS);
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void releaseVideo() {
        if (null != videoView) {
            hideProgressDialog();
            // Suspend frees the player's resources; nulling the view makes later releases and the
            // listeners' null checks skip it.
            videoView.suspend();
            videoView = null;
        }
    }

    /**
     * Static, holding only a weak reference, so the delayed message does not keep a destroyed
     * activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<VideoPlayerActivity> activityRef;

        public ActivityHandler(final VideoPlayerActivity theActivity) {
            activityRef = new WeakReference<VideoPlayerActivity>(theActivity);
        }

        @Override
        public void handleMessage(final Message msg) {
            Logger.verbose(TAG, "what[" + msg.what + "]");
            final VideoPlayerActivity activity = activityRef.get();
            // Skips the dialog when the activity has been collected or is finishing, so no dialog
            // opens over a closing screen.
            if (null != activity && !activity.isFinishing()) {
                switch (msg.what) {
                case WHAT_SHOW_PROGRESS:
                    activity.showProgressDialog();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
