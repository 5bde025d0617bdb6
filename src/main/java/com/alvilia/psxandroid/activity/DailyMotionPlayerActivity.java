/*
 * Player for the single video named by the "videoId" extra, shown in a DMCustomWebVideoView that
 * spans the full screen width. Lifecycle calls drive the view: start resumes it and takes audio
 * focus, and stop pauses the video and the view and gives focus up. Destroy detaches and destroys
 * the view. A saved state is restored in preference to the extra, and back presses are left to the
 * view.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvilia.psxandroid.AudioFocusController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.DMCustomWebVideoView;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

/**
 * ビデオの再生を行う.
 *
 */
public class DailyMotionPlayerActivity extends BaseActivity implements
        AudioFocusListener {
    private final static String TAG = DailyMotionPlayerActivity.class
            .getSimpleName();

    private LinearLayout container;

    /**
     * Set to null by destroyWebView, which is why every later call checks it first.
     */
    private DMCustomWebVideoView webVideoView;

    private String videoId = null;

    private AudioFocusController audioFocusController;

    @Override
    protected void onCreate(final Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        initActivity();
        readVideoId(getIntent());
        audioFocusController = new AudioFocusController(
                this.getApplicationContext(), this);
        setContentView(R.layout.layout_activity_dailymotion_play);

        container = (LinearLayout) findViewById(R.id.dmContainer);
        webVideoView = (DMCustomWebVideoView) findViewById(R.id.dmWebVideoView);
        layoutVideoView(webVideoView);
        webVideoView.setAutoPlay(true);
        webVideoView.setAllowRelated(false);
        webVideoView.setAllowAutomaticNativeFullscreen(true);
        // A saved state takes priority, so a recreated activity restores the view instead of
        // reloading from the extra; a new instance without an id closes at once.
        if (onSavedInstanceState != null) {
            // from previous instance
            webVideoView.restoreState(onSavedInstanceState);
        } else {
            // new instance
            if (videoId != null) {
                webVideoView.setVideoId(videoId);
            } else {
                // no video id
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // When the activity receives a configuration change itself, such as a rotation, the size
        // is recomputed from the new screen width.
        super.onConfigurationChanged(newConfig);
        if( webVideoView != null ){
            layoutVideoView(webVideoView);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if( webVideoView != null ){
            webVideoView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the view together with this activity; the default back
        // handling is not invoked here.
        if( webVideoView != null ){
            webVideoView.handleBackPressed(this);
        }
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        super.onStop();
        if( webVideoView != null ){
            // Pauses playback and the WebView whenever the activity stops being visible; onStart
            // undoes both.
            webVideoView.pauseVideo();
            webVideoView.onPause();
        }
        abandonAudioFocus();
    }

    @Override
    protected void onStart() {
        Logger.verbose(TAG, "onStart");
        super.onStart();
        requestAudioFocus();
        if( webVideoView != null ){
            webVideoView.onResume();
        }
    }

    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy");
        setVisible(false);

        super.onDestroy();

        destroyWebView();
    }

    /**
     * Back button on toolbar has been tapped.
     */
    public void onButtonBackClick(final View v) {
        if( webVideoView != null ){
            webVideoView.handleBackPressed(this);
        }
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.verbose(TAG, "onGainedAudioFocus");
    }

    @Override
    public void onLostAudioFocus(final boolean canDuck) {
        Logger.verbose(TAG, "onLostAudioFocus:" + canDuck);
    }

    /** Request audio focus. */
    private boolean requestAudioFocus() {
        return audioFocusController.requestFocus();
    }

    /** Abandon audio focus. */
    private boolean abandonAudioFocus() {
        return audioFocusController.abandonFocus();
    }

    /**
     * Teardown order: detach from the container, stop any load in progress, drop both clients,
     * remove child views, then destroy and clear the field so later lifecycle calls skip the view.
     */
    private void destroyWebView() {
        if (container != null) {
            if (webVideoView != null) {
                container.removeView(webVideoView);
                // getUrl is null when nothing was ever loaded, in which case there is nothing to
                // stop.
                if (webVideoView.getUrl() != null) {
                    webVideoView.stopLoading();
                }
                webVideoView.setWebChromeClient(null);
                webVideoView.setWebViewClient(null);
                webVideoView.removeAllViews();
                webVideoView.destroy();
                webVideoView = null;
            }
        }
    }

    private void layoutVideoView(final WebView videoEnabledWebView) {
        if (videoEnabledWebView != null) {
            int deviceWidth = DeviceUtil.getScreenSize(this).x;
            // A 16:9 box across the full width, e.g. 1080 px wide gives 1080 * 9 / 16 = 607 px
            // after integer division.
            int height = deviceWidth * 9 / 16;

            // 　位置を調整する
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    deviceWidth, height);
            // 中央に表示するようにラベル付け
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

            // 位置を調整
            videoEnabledWebView.setLayoutParams(params);
        }
    }

    private void readVideoId(final Intent intent) {
        // ビデオIDを読み込む
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing intent or missing extras leave videoId null, which makes onCreate
                // finish a new instance.
                videoId = bundle.getString("videoId");
            }
        }
    }
}
