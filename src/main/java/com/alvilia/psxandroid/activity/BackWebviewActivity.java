/*
 * Invisible hop screen that takes a launch intent, waits for its back animation, and then opens
 * the screen named by the "webView" extra: second screen, main screen, in-app web view or a
 * numbered sub screen. Each open is a delayed message to a static handler, which after a further
 * delay also clears backEnabled. While backEnabled is true the back key is swallowed, and once it
 * is cleared, coming back to this activity finishes it. Intents are acted on only while AppState
 * reports the app is not ready; otherwise the activity finishes on resume.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;

public class BackWebviewActivity extends BaseActivity {

    private static final String TAG = BackWebviewActivity.class.getSimpleName();

    /**
     * Animation durations from resources plus 200 ms, used as the delays before opening the next
     * screen and before clearing backEnabled.
     */
    private int enterBackDelay;
    private int exitBackDelay;
    /**
     * True while a hop is in progress; only the FINISH_ACTIVITY message clears it, and
     * handleIntent sets it again.
     */
    private boolean backEnabled = true;
    /**
     * Set when onCreate or onNewIntent handled an intent and consumed by the following onResume; a
     * resume without it finishes the activity.
     */
    private boolean intentHandled = false;
    private final MessageHandler messageHandler = new MessageHandler(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initActivity();
        setContentView(R.layout.layout_activity_backwebview);

        // E.g. a 300 ms duration resource gives a 500 ms delay.
        enterBackDelay = getResources().getInteger(
                R.integer.animation_enter_back_duration) + 200;
        exitBackDelay = getResources().getInteger(
                R.integer.animation_exit_back_duration) + 200;

        // When the app is already ready, no intent is handled and intentHandled stays false, so
        // onResume finishes this activity.
        if (!AppState.isAppReady()) {
            handleIntent(getIntent());
            intentHandled = true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Logger.info(TAG, "dispatchKeyEvent(KEYCODE_BACK):" + backEnabled);
                // Back is consumed on key down only while backEnabled, so it has no effect until
                // the FINISH_ACTIVITY message arrives.
                if (backEnabled) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back here after the hop has finished, or once the app is ready, closes this
        // activity instead of showing it.
        if (AppState.isAppReady() || !backEnabled) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.updateWindowState(this);
        if (intentHandled) {
            intentHandled = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.info(TAG, "onNewIntent");
        super.onNewIntent(intent);
        if (!AppState.isAppReady()) {
            handleIntent(intent);
            intentHandled = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending opens and finishes are dropped so none are handled after the activity is gone.
        messageHandler.removeMessages(MessageHandler.OPEN_SECOND_SCREEN);
        messageHandler.removeMessages(MessageHandler.OPEN_MAIN_SCREEN);
        messageHandler.removeMessages(MessageHandler.OPEN_SUB_SCREEN);
        messageHandler.removeMessages(MessageHandler.OPEN_INAPP_WEBVIEW);
        messageHandler.removeMessages(MessageHandler.FINISH_ACTIVITY);
    }

    /** 起動アドレスにより、Activityを起動する */
    private void handleIntent(final Intent intent) {
        // A pending FINISH_ACTIVITY from an earlier hop is cancelled so it cannot clear
        // backEnabled during this new one.
        messageHandler.removeMessages(MessageHandler.FINISH_ACTIVITY);
        backEnabled = true;
        Bundle bundle = intent.getExtras();
        String webViewType = bundle.getString("webView");
        Message msg = new Message();
        msg.obj = bundle;
        if (webViewType != null) {
            // The substring checks run in this order, so a value containing both "secondScreen"
            // and "main" goes to the second screen. Any other non-null value opens a sub screen,
            // and a missing extra schedules nothing. Main and second screen wait exitBackDelay;
            // in-app and sub screens wait enterBackDelay.
            if (webViewType.contains("secondScreen")) {
                msg.what = MessageHandler.OPEN_SECOND_SCREEN;
                messageHandler.sendMessageDelayed(msg, exitBackDelay);
            } else if (webViewType.contains("main")) {
                msg.what = MessageHandler.OPEN_MAIN_SCREEN;
                messageHandler.sendMessageDelayed(msg, exitBackDelay);
            } else if (webViewType.contains("inapp")) {
                msg.what = MessageHandler.OPEN_INAPP_WEBVIEW;
                messageHandler.sendMessageDelayed(msg, enterBackDelay);
            } else {
                msg.what = MessageHandler.OPEN_SUB_SCREEN;
                messageHandler.sendMessageDelayed(msg, enterBackDelay);
            }
            if (AppUtils.isSsoLaunch(bundle)) {
                findViewById(R.id.background_image).setVisibility(View.VISIBLE);
            }
            Logger.info(TAG, "start:" + webViewType);
        }
    }

    /**
     * セカンドスクリーンを開く.
     */
    private void openSecondScreen(final Bundle bundle) {
        Intent intent = new Intent(BackWebviewActivity.this,
                SecondScreenActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_back_to_sub,
                R.anim.slide_out_back_to_sub);
        Logger.debug(TAG, "ANI: slide_in_back_to_sub, slide_out_back_to_sub");
        // backEnabled is cleared enterBackDelay after the main or second screen opens, and
        // exitBackDelay after a sub screen or in-app view.
        messageHandler.sendMessageDelayed(messageHandler
                .obtainMessage(MessageHandler.FINISH_ACTIVITY), enterBackDelay);
    }

    /**
     * メインスクリーンを開く.
     */
    private void openMainScreen(final Bundle bundle) {
        Intent intent = new Intent(BackWebviewActivity.this,
                ActivityResolver.resolveMainActivity(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_back_to_main,
                R.anim.slide_out_back_to_main);
        Logger.debug(TAG, "ANI: slide_in_back_to_main, slide_out_back_to_main");
        messageHandler.sendMessageDelayed(messageHandler
                .obtainMessage(MessageHandler.FINISH_ACTIVITY), enterBackDelay);
    }

    /**
     * サブスクリーンを開く.
     */
    public void openSubScreen(final Bundle bundle) {
        Intent intent;
        int id = 0;
        // "id" is 1-based: 1, 2 and 3 pick the first, second and third sub activity, so id 2 lands
        // in case 1. A missing, zero or negative id, or one above 3, falls back to the first.
        if (bundle != null && bundle.getInt("id") > 0) {
            id = bundle.getInt("id") - 1;
        }
        switch (id) {
        case 0:
            intent = new Intent(BackWebviewActivity.this,
                    ActivityResolver.getFirstSubActivityClass(this));
            break;
        case 1:
            intent = new Intent(BackWebviewActivity.this,
                    ActivityResolver.getSecondSubActivityClass(this));
            break;
        case 2:
            intent = new Intent(BackWebviewActivity.this,
                    ActivityResolver.getThirdSubActivityClass(this));
            break;
        default:
            intent = new Intent(BackWebviewActivity.this,
                    ActivityResolver.getFirstSubActivityClass(this));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_back_to_sub,
                R.anim.slide_out_back_to_sub);
        Logger.debug(TAG, "ANI: slide_in_back_to_sub, slide_out_back_to_sub");
        messageHandler.sendMessageDelayed(messageHandler
                .obtainMessage(MessageHandler.FINISH_ACTIVITY), exitBackDelay);
    }

    /**
     * アプリ内ウェブビューを開く.
     */
    public void openInAppWebview(final Bundle bundle) {

        Intent intent;
        // The "mode" extra picks the general in-app activity when LaunchMode.matchesGeneral
        // accepts it; an absent mode is passed as "".
        if (InAppWebviewGeneralActivity.LaunchMode.matchesGeneral(bundle
                .getString("mode", ""))) {
            intent = new Intent(this, ActivityResolver.getGeneralInAppActivityClass(this));
        } else {
            intent = new Intent(this, ActivityResolver.getInAppActivityClass(this));
        }
        intent.putExtras(bundle);
        startActivity(intent);
        if (AppUtils.isSsoLaunch(bundle)) {
            overridePendingTransition(R.anim.slide_in_main_to_sso,
                    R.anim.slide_out_main_to_sso);
            Logger.debug(TAG, "ANI: slide_in_main_to_sso, slide_out_main_to_sso");
        } else {
            overridePendingTransition(R.anim.slide_in_back_to_sub,
                    R.anim.slide_out_back_to_sub);
            Logger.debug(TAG, "ANI: slide_in_back_to_sub, slide_out_back_to_sub");
        }
        messageHandler.sendMessageDelayed(messageHandler
                .obtainMessage(MessageHandler.FINISH_ACTIVITY), exitBackDelay);
    }

    /**
     * Static so it holds the activity only through the weak reference. Codes 1 to 4 open a screen
     * with the Bundle carried in obj, and code 5 only clears backEnabled.
     */
    private static class MessageHandler extends Handler {
        public static final int OPEN_SECOND_SCREEN = 1;
        public static final int OPEN_MAIN_SCREEN = 2;
        public static final int OPEN_SUB_SCREEN = 3;
        public static final int OPEN_INAPP_WEBVIEW = 4;
        public static final int FINISH_ACTIVITY = 5;

        private final WeakReference<BackWebviewActivity> activityRef;

        public MessageHandler(final BackWebviewActivity activity) {
            activityRef = new WeakReference<BackWebviewActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // WeakReference should explicitly check.
            BackWebviewActivity activity = activityRef.get();
            // Messages that arrive after the activity has been collected or while it is finishing
            // are ignored.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Logger.info(TAG, "handleMessage[" + msg.what + "]");

            switch (msg.what) {
            case OPEN_SECOND_SCREEN:
                activity.openSecondScreen((Bundle) msg.obj);
                break;
            case OPEN_MAIN_SCREEN:
                activity.openMainScreen((Bundle) msg.obj);
                break;
            case OPEN_SUB_SCREEN:
                activity.openSubScreen((Bundle) msg.obj);
                break;
            case OPEN_INAPP_WEBVIEW:
                activity.openInAppWebview((Bundle) msg.obj);
                break;
            // Clears the flag but does not finish; the finish happens in onRestart when the user
            // comes back here.
            case FINISH_ACTIVITY:
                activity.backEnabled = false;
            default:
                break;
            }
        }
    }
}
