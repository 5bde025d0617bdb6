/*
 * Wraps the companion library's remote on-screen-keyboard screen and adds screen analytics at each
 * lifecycle step. It also closes the screen when the app-wide finish event fires. onCreate
 * registers appFinishListener through a new AppEventNotifier held in oskSession. onPause (when
 * finishing) and onDestroy both unregister it; because oskSession is cleared after the first
 * unregister, the second call does nothing.
 */
package com.alvilia.psxandroid.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilRemoteOskActivity;
import com.alvilia.psxandroid.AppEventNotifier;
import com.alvilia.psxandroid.AppFinishListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

/**
 * リモートOSKのラッパーActivity.
 */
public class RemoteOskActivity extends CompanionUtilRemoteOskActivity {

    /** タグ. */
    private static final String TAG2 = RemoteOskActivity.class.getSimpleName();

    /**
     * Non-null only between registerAppFinishListener and the first unregister; the null check in
     * unregisterAppFinishListener relies on it being cleared.
     */
    private AppEventNotifier oskSession;

    /**
     * 終了通知リスナー.<br>
     */
    private final AppFinishListener appFinishListener = new AppFinishListener() {
        @Override
        public void onAppFinishEventNotify() {
            // Skips an activity that is already finishing, so an event arriving during a close
            // does not call finish again.
            if (!isFinishing()) {
                Logger.debug(TAG2, "onAppFinishEventNotify");
                finish();
                // Passing 0, 0 drops the close animation, so the screen disappears at once.
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 画面トラッキング
        if (savedInstanceState == null) {
            // Counted only on a fresh start; a recreation brings a saved state and is not tracked
            // again.
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.SS_OSK);
        }
        // The theme is set before super.onCreate so the window the superclass builds already uses
        // it; tablets keep the theme they already have.
        if(! DeviceUtil.isTablet(this.getApplicationContext())){
            this.setTheme(R.style.NoTitleBarTranslucentTheme);
        }
        super.onCreate(savedInstanceState);
        // Runs once per instance, so a recreated instance registers its own notifier.
        this.registerAppFinishListener();
    }

    /**
     * 画面が全面に出た際に呼ばれる.<br>
     * 画面トラッキング
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.INSTANCE.onActivityResumed(this);
    }

    /**
     * 画面が背面になった際に呼ばれる.<br>
     * 画面トラッキング
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);
        // When the user closes the screen, finish events stop reaching it here rather than at
        // destroy; onDestroy covers the non-finishing case.
        if (isFinishing()) {
            this.unregisterAppFinishListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Also when the screen is destroyed without finishing, e.g. to be recreated.
        this.unregisterAppFinishListener();
        super.onDestroy();
    }

    /**
     * 画面表示開始時に呼ばれる.<br>
     * 画面トラッキング
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.INSTANCE.onActivityStarted(this);
    }

    /**
     * 画面がバックグランドに回った時に呼ばれる.<br>
     * 画面トラッキング
     */
    @Override
    protected void onStop() {
        super.onStop();
        Analytics.INSTANCE.onActivityStopped(this);
    }

    /**
     * 画面回転通知.<br>
     * 画面トラッキング
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    /**
     * メモリ不足時に呼ばれる.<br>
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.warn(TAG2, "onLowMemory");
    }

    /**
     * 利用完了切断.<br>
     * 信号の受信を自動的に切るためのリスナーを設定.<br>
     */
    private void registerAppFinishListener() {
        this.oskSession = new AppEventNotifier();
        this.oskSession.register(this.getApplicationContext(), this.appFinishListener);
    }

    /**
     * 利用完了切断.<br>
     * 信号の受信を自動的に切るためのリスナー解除.<br>
     */
    private void unregisterAppFinishListener() {
        if (this.oskSession != null) {
            this.oskSession.unregister(this.getApplicationContext());
            this.oskSession = null;
        }
    }

}
