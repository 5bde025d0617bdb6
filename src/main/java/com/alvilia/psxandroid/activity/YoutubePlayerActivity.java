/*
 * Plays one video in a YouTubePlayerView, taking the key passed to initialize, the video id and a
 * browser-fallback switch from the launching intent. onCreate starts initialization, and the
 * library reports back through onInitializationSuccess or onInitializationFailure. On success the
 * player is stored, this activity registers itself as both listeners and loads the video. A
 * restored player is resumed only if the saved state recorded it as playing. Audio focus is
 * requested on start and resume and abandoned on stop. The player is released in onDestroy, or in
 * onPause once finishing, together with any error dialog.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.alvilia.psxandroid.AudioFocusController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.PsxYoutubeBaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.Logger;

/**
 * Activity for YouTube video playback
 */
public class YoutubePlayerActivity extends PsxYoutubeBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.d_2, YouTubePlayer.e, AudioFocusListener {

    private static final String logTag = YoutubePlayerActivity.class.getSimpleName();

    /**
     * Built in onCreate with this activity as its listener, so focus changes arrive in
     * onGainedAudioFocus and onLostAudioFocus.
     */
    private AudioFocusController lifecycleHelper;
    private CompanionUtilErrorDialog errorDialog;
    /**
     * Stays null until initialization succeeds, and is set back to null by releasePlayer. Every
     * use below checks it for null first.
     */
    private YouTubePlayer youTubePlayer = null;
    private String videoId = null;
    private String videoKey = null;
    private boolean supportLaunchBrowser = false;
    /**
     * Only read when the library reports a restored player.
     */
    private boolean wasPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initScreen();

        // The extras must be read before initialize, which needs videoKey. Missing extras leave
        // videoKey and videoId null.
        this.readIntentExtras(this.getIntent());
        this.lifecycleHelper = new AudioFocusController(this.getApplicationContext(), this);
        // Reads the "isPlaying" value that onSaveInstanceState stored. On a first launch there is
        // no saved state, so it is false.
        this.wasPlaying = savedInstanceState != null && savedInstanceState.getBoolean("isPlaying");

        this.setContentView(R.layout.layout_activity_youtube_play);
        YouTubePlayer.Provider playerView = this.getPlayerView();
        playerView.initialize(this.videoKey, this);
    }

    @Override
    protected void onStop() {
        Logger.debug(logTag, "onStop");
        super.onStop();

        if (this.youTubePlayer != null) {
            // The player call is made only when a player exists, since initialization may still be
            // pending or may have failed.
            this.youTubePlayer.c();
        }

        // Giving up focus on stop pairs with the requests made in onStart and onResume.
        this.deactivateHelper();
    }

    @Override
    protected void onStart() {
        Logger.debug(logTag, "onStart");
        super.onStart();

        // onResume requests focus as well, so an ordinary start asks the controller twice.
        this.activateHelper();
    }

    @Override
    protected void onPause() {
        Logger.debug(logTag, "onPause");
        super.onPause();
        // The player is released only when the activity is finishing, so an ordinary pause keeps
        // it. onDestroy then calls releasePlayer again, but the null checks make that second call
        // do nothing.
        if (this.isFinishing()) {
            releasePlayer();
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(logTag, "onResume");
        super.onResume();

        this.activateHelper();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        super.onDestroy();
        this.releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The result of d() is kept here for onCreate to read back into wasPlaying after a
        // recreation.
        outState.putBoolean("isPlaying", this.youTubePlayer != null && this.youTubePlayer.d());
    }

    @Override
    @TargetApi(24)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Logger.debug(logTag, "isInMultiWindowMode: " + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Only entering multi-window mode recreates the activity. Leaving it does not.
        if (!this.isFinishing() && isInMultiWindowMode) {
            // Re-create Activity
            this.recreate();
        }
    }

    private YouTubePlayer.Provider getPlayerView() {
        // The view is cast to YouTubePlayerView but returned through the Provider interface, which
        // is all the callers use.
        return (YouTubePlayerView) this.findViewById(R.id.youtube_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one given to getErrorDialog in onInitializationFailure.
        // resultCode is not checked, so initialization is retried however the user left the
        // recovery screen.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            YouTubePlayer.Provider playerView = this.getPlayerView();
            playerView.initialize(this.videoKey, this);
        }
    }

    // implements YouTubePlayer.OnInitializedListener
    @Override
    public void onInitializationSuccess(
            YouTubePlayer.Provider provider,
            YouTubePlayer player,
            boolean wasRestored) {

        Logger.debug(logTag, "OnInitializedListener#onInitializationSuccess");
        // The activity may already be finishing when the player is ready.

        if (!this.isFinishing()) {
            // The finishing check keeps a player from being stored after the activity has started
            // finishing, when releasePlayer may already have run.
            youTubePlayer = player;

            // A fresh player gets both listeners registered and the video loaded. For a restored
            // player this setup is skipped, and b() is called only if the saved state recorded it
            // as playing.
            if (!wasRestored) {
                youTubePlayer.a((YouTubePlayer.e) this);
                youTubePlayer.a((YouTubePlayer.d_2) this);
                youTubePlayer.a(false);
                youTubePlayer.a(this.videoId);
            } else if (this.wasPlaying) {
                youTubePlayer.b();
            }
        }
    }

    // implements YouTubePlayer.OnInitializedListener
    @Override
    public void onInitializationFailure(
            YouTubePlayer.Provider provider,
            YouTubeInitializationResult errorResult) {

        Logger.debug(logTag, "OnInitializedListener#onInitializationFailure");
        // Recoverable errors show the library's dialog, whose result comes back to
        // onActivityResult with code 1. Other errors show the app's own dialog, which finishes the
        // activity.
        if (errorResult.isUserRecoverableError()) {
            // If the error is a recoverable error, show the library's error dialog
            if (!this.isFinishing()) {
                errorResult.getErrorDialog(this, 1).show();
            }
        } else {
            this.showErrorDialog(errorResult.toString());
            Logger.error(logTag, "There was an error initializing the YouTubePlayer:" + errorResult.toString());
        }
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void e() {
        Logger.debug(logTag, "PlayerStateChangeListener#onAdStarted");
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void a(YouTubePlayer.ErrorReason errorReason) {
        Logger.warn(logTag, "PlayerStateChangeListener#onError:" + errorReason);

        // Only this error reason triggers an action. With the browser fallback on, the video opens
        // in the browser and this activity finishes; otherwise the error is only logged.
        if (YouTubePlayer.ErrorReason.USER_DECLINED_RESTRICTED_CONTENT == errorReason) {
            if (this.supportLaunchBrowser) {
                this.launchBrowser(this.videoId);
                this.finish();
            }
        }
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void a(String videoId) {
        Logger.debug(logTag, "PlayerStateChangeListener#onLoaded:" + videoId);
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void d() {
        Logger.debug(logTag, "PlayerStateChangeListener#onLoading");
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void g() {
        Logger.debug(logTag, "PlayerStateChangeListener#onVideoEnded");
    }

    // implements YouTubePlayer.PlayerStateChangeListener
    @Override
    public void f() {
        Logger.debug(logTag, "PlayerStateChangeListener#onVideoStarted");
    }

    // implements YouTubePlayer.PlaybackEventListener
    @Override
    public void b_() {
        Logger.debug(logTag, "PlaybackEventListener#onPlaying");
    }

    // implements YouTubePlayer.PlaybackEventListener
    @Override
    public void b() {
        Logger.debug(logTag, "PlaybackEventListener#onPaused");
    }

    // implements YouTubePlayer.PlaybackEventListener
    @Override
    public void c() {
        Logger.debug(logTag, "PlaybackEventListener#onStopped");
    }

    // implements YouTubePlayer.PlaybackEventListener
    @Override
    public void a(boolean isBuffering) {
        Logger.debug(logTag, "PlaybackEventListener#onBuffering: " + isBuffering);
    }

    // implements YouTubePlayer.PlaybackEventListener
    @Override
    public void a(int arg1) {
        Logger.debug(logTag, "PlaybackEventListener#onSeekTo: " + arg1);
    }

    // implements AudioFocusListener
    @Override
    public void onGainedAudioFocus() {
        Logger.debug(logTag, "onGainedAudioFocus");
    }

    // implements AudioFocusListener
    @Override
    public void onLostAudioFocus(boolean isTransient) {
        Logger.debug(logTag, "onLostAudioFocus:" + isTransient);
        // The d() check keeps c() from being called when d() reports false. Focus gain does
        // nothing to the player.
        if (this.youTubePlayer != null && this.youTubePlayer.d()) {
            this.youTubePlayer.c();
        }
    }

    private boolean activateHelper() {
        return this.lifecycleHelper.requestFocus();
    }

    private boolean deactivateHelper() {
        return this.lifecycleHelper.abandonFocus();
    }

    private void readIntentExtras(Intent intent) {
        if (intent == null) { return; }

        Bundle extras = intent.getExtras();
        if (extras == null) { return; }

        // getString returns null for an absent key. The browser fallback defaults to off.
        this.videoKey = extras.getString("key");
        this.videoId = extras.getString("videoId");
        this.supportLaunchBrowser = extras.getBoolean("supportLaunchBrowser", false);
    }

    /**
     * This method will show an error dialog.
     */
    private void showErrorDialog(String errorText) {
        // Any earlier dialog is dismissed first, so at most one dialog is held in errorDialog.
        this.dismissErrorDialog();

        // Instead of errorText, we use common error message.
        String errorMessage = this.getResources().getString(R.string.msg_error_occurred);

        this.errorDialog = new CompanionUtilErrorDialog(this);
        this.errorDialog.setMessage(errorMessage);
        // The OK button and a cancel both dismiss the dialog and finish the activity, so the user
        // cannot stay on a screen with no working player.
        this.errorDialog.setButton(this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayerActivity.this.dismissErrorDialog();
                YoutubePlayerActivity.this.finish();
            }
        });
        this.errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                YoutubePlayerActivity.this.dismissErrorDialog();
                YoutubePlayerActivity.this.finish();
            }
        });
        // The dialog is built either way but shown only while the activity is not finishing.
        if (!this.isFinishing()) {
            this.errorDialog.show();
        }
    }

    private void dismissErrorDialog() {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }

    private void releasePlayer() {
        if (this.youTubePlayer != null) {
            this.youTubePlayer.a();
            // Clearing the field turns later releasePlayer calls, and player calls guarded by null
            // checks, into no-ops.
            this.youTubePlayer = null;
        }

        this.dismissErrorDialog();
    }

    private void launchBrowser(String videoId) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Builds the watch page address with the video id as its v query parameter.
            Uri.Builder builder = Uri.parse("https://www.youtube.com/watch").buildUpon();
            builder.appendQueryParameter("v", videoId);
            intent.setData(builder.build());
            // The browser starts in its own task because this activity finishes right after the
            // call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the address, the event is only logged. The caller still
            // finishes the activity.
            Logger.info(logTag, "launchBrowser: No Activity");
        }
    }
}
