/*
 * Process-wide singleton that links notification handling to the React Native host. initialize
 * must run first: it stores the application and context, creates a main-thread handler,
 * initializes FcmEventProcessor and registers an account-change listener.
 * addReactInstanceEventListener then uses the stored application to reach the
 * ReactInstanceManager.
 */
package com.draratro.sie.tesseract.notification.event;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.draratro.sie.tesseract.ls.client.SsoStateManager;
import com.draratro.sie.tesseract.notification.module.FcmEventProcessor;
import com.draratro.sie.react.util.LogUtils;

public enum ReactFcmGlobalContext {
    INSTANCE;

    private static final String TAG = ReactFcmGlobalContext.class.getSimpleName();
    private Context mContext;
    private ReactApplication mReactApplication;
    private Handler mMainHandler;

    /**
     * Returns INSTANCE for chaining; a second call replaces the fields and registers another
     * account listener.
     */
    public ReactFcmGlobalContext initialize(ReactApplication app, Context context) {
        mContext = context;
        mReactApplication = app;
        // 全体的に使用するハンドラーの作成
        mMainHandler = new Handler(mContext.getMainLooper());
        // イベント処理を行う際にイベントのプロセッサを作成する
        FcmEventProcessor.INSTANCE.initialize(mContext);
        // アカウント周りのイベント処理
        SsoStateManager.getInstance().addAccountChangeListener(new SsoStateManager.AccountChangeListener() {
            @Override
            public void onAccountChange(int ssoChange) {
                // Change code 3 cancels every notification this app has posted; other codes are
                // ignored.
                if(ssoChange == 3) {
                    final NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }
            }
        });
        return INSTANCE;
    }

    private void runOnMainThread(Runnable r) {
        mMainHandler.post(r);
    }

    /**
     * Registers the listener and, when a React context already exists, also invokes it once on the
     * main thread, because a context initialized before registration would not trigger the
     * callback.
     */
    public void addReactInstanceEventListener(final ReactInstanceManager.ReactInstanceEventListener listener) {

        // Requires initialize first, because mReactApplication is null until then.
        ReactNativeHost host = mReactApplication.getReactNativeHost();
        final ReactInstanceManager reactInstanceManager = host.getReactInstanceManager();
        reactInstanceManager.addReactInstanceEventListener(listener);

        // なにかしらの理由でリスナー登録時点で初回設定完了済みだった場合関数の呼び出しが行われない
        // なので自分で呼び出す
        try {
            if (reactInstanceManager.hasStartedCreatingInitialContext()) {
                final ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
                if (reactContext != null) {
                    reactContext.getCatalystInstance();
                    // UIスレッドに対して実行する
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReactContextInitialized(reactContext);
                        }
                    });
                }
            }
        } catch (AssertionError e) {
            // Registration has already happened, so after this AssertionError the listener stays
            // registered.
            LogUtils.d(TAG, "addReactInstanceEventListener", e);
        }
    }
}
