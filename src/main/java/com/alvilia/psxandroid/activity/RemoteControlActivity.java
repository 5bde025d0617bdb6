/*
 * Turns touches on a pad body and three buttons into bit-flag key codes sent through
 * CompanionUtilRemoteControl, with glow animations as feedback. onCreate locks orientation and
 * opens the connection with MainHandler as its handler; the views are built only when MainHandler
 * receives MSG_START, after which orientation is unlocked. Both touch listeners and
 * KeyRepeatHandler share one TouchGesture field, so one touch sequence is tracked at a time, and
 * KeyRepeatHandler resends the held key every second until a release path removes its messages.
 * showMainView posts MULTIPLE_GUARD_TIMER, which blocks navigation for one second and then
 * finishes this activity with RESULT_OK unless onResume or onNewIntent removes it first.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.CompanionUtilRemoteControl;
import com.alvilia.psxandroid.BackHitArea;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.OptionHitArea;
import com.alvilia.psxandroid.PsHitArea;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.ActivityHandler;
import com.alvilia.psxandroid.TouchGesture;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;

@SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded" })
public class RemoteControlActivity extends BaseActivity {

    private static final String TAG = RemoteControlActivity.class.getSimpleName();
    // Read as millimetres by initViews; at an xdpi of 320, 3.3 mm is 3.3 × 320 / 25.4 ≈ 41.6 px of
    // travel before a body touch is cancelled.
    private static final float DEFAULT_CANCEL_DISTANCE_DIP = 3.3f;
    // Also read as millimetres: 10 mm at an xdpi of 320 is about 126 px before a body drag counts
    // as a direction.
    private static final float DEFAULT_DIRECTION_DISTANCE_DIP = 10.0f;
    // What-code of every repeat message on timerHandler; removeMessages with it clears pending
    // repeats for the body and the buttons alike.
    private static final int MSG_KEY_REPEAT = 200;
    // Delay before MULTIPLE_GUARD_TIMER fires; during that second, navigation clicks, showMainView
    // and the disconnect dialog are suppressed.
    private static final int DEFAULT_MULTIPLE_GUARD_TIMEOUT = 1000;
    // Milliseconds before the first repeat after a press and between later repeats.
    private static final int DEFAULT_TIMEOUT = 1000;
    // What-codes handled by MainHandler; MULTIPLE_GUARD_TIMER is posted only by showMainView.
    private static final int MSG_START = 1;
    private static final int MULTIPLE_GUARD_TIMER = 2;
    private static final int MSG_DISCONNECTED = 101;
    private static final int MSG_TERMINATE = 102;
    // Request codes for startActivityForResult; only REQUEST_CODE_OSK is checked in
    // onActivityResult.
    private static final int REQUEST_CODE_OSK = 100;
    private static final int REQUEST_CODE_SECOND_SCREEN = 101;
    private static final int REQUEST_CODE_COMMENT_VIEWER = 102;
    // Result code from the keyboard screen that makes onActivityResult finish this activity too.
    private static final int RESULT_CODE_FINISH_ALL = 3;
    // Package-private so MainHandler can check it; releaseConnection sets it to null, after which
    // MainHandler ignores every message.
    CompanionUtilRemoteControl remoteControl;
    // mainHandler receives connection messages and the guard timer; timerHandler only runs key
    // repeats.
    private Handler mainHandler, timerHandler;
    // Non-null only while a disconnect dialog exists; onStart uses that to show it again.
    private CompanionUtilErrorDialog disconnectDialog;
    // Pixel thresholds derived in initViews from the millimetre constants.
    private float cancelDistance, directionDistance;
    private ImageView upGlow, downGlow, rightGlow, leftGlow, tapGlow;
    private ImageButton psButton;
    private Button optionButton, backButton;
    private PsHitArea psHitArea;
    private OptionHitArea optionHitArea;
    private BackHitArea backHitArea;
    // The touch sequence in progress, or null when none; ACTION_DOWN in either listener starts a
    // gesture only when this is null, so a second finger or button is ignored until the first is
    // released.
    private TouchGesture gesture;

    // Analytics records the screen only on a fresh start, not on recreation from saved state. The
    // no-title feature is requested here because content is set later in initViews, and Android
    // requires window features before content is added.
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate");
        if (null == savedInstanceState)
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.SS_REMOTECON);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtil.setMultiWindowMode(this, DeviceUtil.isInMultiWindowMode(this));
        lockOrientation();
        initConnection();
        timerHandler = new KeyRepeatHandler(this);
    }

    // Removing the guard timer keeps this activity alive when it is brought back within a second
    // of showMainView, because that message would otherwise finish it.
    @Override
    protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "onNewIntent");
        super.onNewIntent(intent);
        mainHandler.removeMessages(MULTIPLE_GUARD_TIMER);
        /** Animation Suppression */
        overridePendingTransition(0, 0);
    }

    // Visibility recorded in AppState is read by MSG_DISCONNECTED to choose between finishing and
    // showing the dialog.
    @Override
    protected void onStop() {
		Logger.debug(TAG, "onStop");
		super.onStop();
        AppState.setActivityVisible(TAG, false);
    }

    // A dialog that existed when the screen went away is rebuilt; showDisconnectedDialog dismisses
    // the old one first.
    @Override
    protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
        AppState.setActivityVisible(TAG, true);
        if (null != disconnectDialog)
            showDisconnectedDialog();
    }

    // A held key gets its KEY_OFF before CLOSE_RC is sent. The connection and dialog are released
    // only when finishing; otherwise onResume sends OPEN_RC again.
    @Override
    protected void onPause() {
		Logger.debug(TAG, "onPause");
		super.onPause();
        endActiveGesture();
        remoteControl.sendKey(RemoteKey.CLOSE_RC.getCode(), 0);
        if (isFinishing()) {
            releaseConnection();
            dismissDialog();
        }
    }

    // As in onNewIntent, clearing the guard timer cancels a pending finish; OPEN_RC pairs with the
    // CLOSE_RC sent in onPause.
    @Override
    protected void onResume() {
		Logger.debug(TAG, "onResume");
        super.onResume();
        mainHandler.removeMessages(MULTIPLE_GUARD_TIMER);
        remoteControl.sendKey(RemoteKey.OPEN_RC.getCode(), 0);
    }

    // Clears queued MainHandler messages so none runs against a destroyed activity; both release
    // calls do nothing if onPause already ran them.
    @Override
    protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		super.onDestroy();
        mainHandler.removeMessages(MSG_START);
        mainHandler.removeMessages(MULTIPLE_GUARD_TIMER);
        mainHandler.removeMessages(100);
        mainHandler.removeMessages(MSG_DISCONNECTED);
        mainHandler.removeMessages(MSG_TERMINATE);
        releaseConnection();
        dismissDialog();
    }

    // Rebuilding views picks the layout for the new orientation, and initViews also releases any
    // held key and drops the gesture.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Logger.debug(TAG, "onMultiWindowModeChanged");
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DeviceUtil.setMultiWindowMode(this, isInMultiWindowMode);
    }

    // Body gestures: a press sends ENTER at once, dragging past cancelDistance sends CANCEL and
    // past directionDistance a direction key, and release or leaving the body sends KEY_OFF.
    // Returning true consumes every event so MOVE and UP keep arriving.
    private final View.OnTouchListener bodyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float x, y;
            long timeStampMills;

            // Taken from mainHandler's pool, but sendMessageDelayed on timerHandler makes
            // timerHandler its target; obj stays null, which routes the repeat to
            // KeyRepeatHandler's body branch.
            final Message message = mainHandler.obtainMessage();
            message.what = MSG_KEY_REPEAT;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null == gesture) {
                    // ENTER goes out while the state is still NONE; the repeat fires after one
                    // second unless a cancel or direction clears it first.
                    gesture = new TouchGesture(TouchGesture.Type.DIRECTION, event.getX(), event.getY(), System.currentTimeMillis());
                    sendKey(RemoteKey.ENTER, 0);
                    timerHandler.sendMessageDelayed(message, DEFAULT_TIMEOUT);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != gesture && gesture.getType() == TouchGesture.Type.DIRECTION) {
                    x = event.getX();
                    y = event.getY();
                    timeStampMills = System.currentTimeMillis();

                    /** When the point is outside of the body */
                    if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
                        endActiveGesture();
                        break;
                    }

                    /** Updating the position */
                    gesture.updatePosition(x, y);
                    // Once the gesture reports a key entered, movement no longer changes what is
                    // sent; release still sends KEY_OFF.
                    if (gesture.isKeyEntered()) {
                        break;
                    }

                    /** Cancel */
                    if (gesture.getDistance() > cancelDistance && gesture.isState(TouchGesture.State.NONE)) {
                        timerHandler.removeMessages(MSG_KEY_REPEAT);
                        sendKey(RemoteKey.CANCEL, (int) gesture.getElapsedTime(timeStampMills));
                        gesture.setState(TouchGesture.State.CANCEL);
                    }

                    /** Direction Transit */
                    if (gesture.getDistance() > directionDistance) {
                        // Resent on every move beyond the threshold; showDirectionFeedback
                        // animates only when the state changed, and each send restarts the
                        // one-second repeat.
                        sendKey(directionToKey(gesture.getDirection()), (int) gesture.getElapsedTime(timeStampMills));
                        showDirectionFeedback();
                        timerHandler.removeMessages(MSG_KEY_REPEAT);
                        timerHandler.sendMessageDelayed(message, DEFAULT_TIMEOUT);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null == gesture || 
                        gesture.getType() != TouchGesture.Type.DIRECTION) {
                    break;
                }

                // NONE at release means a quick tap with no cancel, direction or repeat; the glow
                // is centred on the lift point, e.g. a 100 px glow lifted at (300, 400) goes to
                // (250, 350).
                if (gesture.isState(TouchGesture.State.NONE)) {
                    tapGlow.setVisibility(View.VISIBLE);
                    tapGlow.setX(event.getX()
                            - tapGlow.getWidth() / 2.0f);
                    tapGlow.setY(event.getY()
                            - tapGlow.getHeight() / 2.0f);
                }

                /** ENTER release */
				if (gesture.isKeyEntered() || gesture.isState(TouchGesture.State.NONE)) {
                    final AlphaAnimation anima = new AlphaAnimation(1f, 0f);
                    anima.setDuration(750);
                    anima.setFillAfter(true);
                    tapGlow.startAnimation(anima);
                    gesture.setState(TouchGesture.State.KEY_ENTER);
                }

                // For cancelled or direction gestures this alone sends KEY_OFF; nulling the
                // gesture lets the next ACTION_DOWN start a new one.
                endActiveGesture();
                gesture = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (null != gesture && gesture.getType() == TouchGesture.Type.DIRECTION) {
                    // ENTER went out at touch-down; a gesture still in NONE gets its KEY_OFF too.
                    if (gesture.isState(TouchGesture.State.NONE)) {
                        gesture.setState(TouchGesture.State.KEY_ENTER);
                    }
                    endActiveGesture();
                    gesture = null;
                }
                break;
            }

            return true;
        }
    };

    // Shared by the PS, option and back buttons; the touched view picks the gesture type and key.
    // A press sends the key and shows the glow, leaving the button's hit area sends CANCEL once,
    // and lifting or cancelling sends KEY_OFF and restores the plain image.
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x, y;
            long timeStampMills;

            /** Button Type/Button View */
            TouchGesture.Type type = TouchGesture.Type.NONE;
            if (v == psButton)
                type = TouchGesture.Type.PS;
            else if (v == optionButton)
                type = TouchGesture.Type.OPTION;
            else if (v == backButton)
                type = TouchGesture.Type.BACK;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null == gesture) {

                    /** Key repeat timer register */
                    final Message message = new Message();
                    message.what = MSG_KEY_REPEAT;
                    message.obj = v;
                    timerHandler.sendMessageDelayed(message, DEFAULT_TIMEOUT);

                    /** Key sending and button feedback ON display */
                    switch (type) {
                    case PS:
                        sendKey(RemoteKey.PS, 0);
                        setButtonGlow(psButton, R.drawable.drawable_icon_controller_ps_button_glow);
                        break;
                    case OPTION:
                        sendKey(RemoteKey.OPTION, 0);
                        setButtonGlow(optionButton, R.drawable.drawable_icon_controller_option_button_glow);
                        break;
                    case BACK:
                        sendKey(RemoteKey.BACK, 0);
                        setButtonGlow(backButton, R.drawable.drawable_icon_controller_back_button_glow);
                        break;
                    default:
                        break;
                    }

                    // Created after the key is sent; a view other than the three buttons yields
                    // type NONE, which sends no key.
                    gesture = new TouchGesture(type, event.getX(), event.getY(), System.currentTimeMillis());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture started by another button or by the body is left alone, so only the
                // view that began the gesture can affect it.
                if (null == gesture || gesture.getType() != type) {
                    break;
                }

                x = event.getX();
                y = event.getY();
                timeStampMills = System.currentTimeMillis();

                // Once a repeat has fired, the press counts as entered and sliding off can no
                // longer cancel it.
                if (gesture.isKeyEntered()) {
                    break;
                }

                boolean reality = false;
                // Any type other than PS or OPTION is tested against the back hit area.
                switch (type) {
                case PS:
                    reality = psHitArea.isOutside(x, y);
                    break;
                case OPTION:
                    reality = optionHitArea.isOutside(x, y);
                    break;
                default:
                    reality = backHitArea.isOutside(x, y);
                    break;
                }
                if (reality) {
                    // isCanceled limits CANCEL to one send; later moves outside do nothing, and
                    // moving back inside does not undo it.
                    if (!gesture.isCanceled()) {

                        sendKey(RemoteKey.CANCEL, (int) gesture.getElapsedTime(timeStampMills));

                        /** Key repeat OFF */
                        timerHandler.removeMessages(MSG_KEY_REPEAT);

                        gesture.setState(TouchGesture.State.CANCEL);

                        /** Cancel feedback display */
                        switch (type) {
                        case PS:
                            setButtonGlow(psButton, R.drawable.drawable_icon_controller_ps_button);
                            break;
                        case OPTION:
                            setButtonGlow(optionButton, R.drawable.drawable_icon_controller_option_button);
                            break;
                        case BACK:
                            setButtonGlow(backButton, R.drawable.drawable_icon_controller_back_button);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Both end a press the same way; KEY_OFF is sent even after a CANCEL, carrying the
            // time since touch-down.
            case MotionEvent.ACTION_UP:
                if (null == gesture || 
                        gesture.getType() != type) {
                    break;
                }

                timerHandler.removeMessages(MSG_KEY_REPEAT);
                sendKey(RemoteKey.KEY_OFF, (int) gesture.getElapsedTime(System.currentTimeMillis()));

                if (type == TouchGesture.Type.PS)
                    setButtonGlow(psButton, R.drawable.drawable_icon_controller_ps_button);
                else if (type == TouchGesture.Type.OPTION)
                    setButtonGlow(optionButton, R.drawable.drawable_icon_controller_option_button);
                else if (type == TouchGesture.Type.BACK)
                    setButtonGlow(backButton, R.drawable.drawable_icon_controller_back_button);

                gesture = null;
                break;
            }
            return true;
        }

        // Swaps the whole background drawable; used with the glow image on press and the plain
        // image on cancel and release.
        private void setButtonGlow(View v, int resId) {
            Drawable drawable = AppUtils.getDrawable(RemoteControlActivity.this, resId);
            v.setBackground(drawable);
        }

    };

    /** Key repeat handling */

    private final static class KeyRepeatHandler extends Handler {
        /**
         * Held weakly so delayed repeats do not keep a destroyed activity reachable; handleMessage
         * returns once it is gone or finishing.
         */
        private final WeakReference<RemoteControlActivity> activityRef;

        public KeyRepeatHandler(RemoteControlActivity activity) {
            activityRef = new WeakReference<RemoteControlActivity>(activity);
        }

        /**
         * Each repeat resends the held key with the time since touch-down and schedules the next,
         * forming a chain that ends only when some path calls removeMessages. Example: a body
         * press held still sends ENTER with 0 on DOWN, then at about 1000 ms moves from NONE to
         * KEY_ENTER and sends ENTER with about 1000.
         */
        @Override
        public void handleMessage(Message msg) {
            RemoteControlActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            switch (msg.what) {
            case MSG_KEY_REPEAT:

                /** Drop pending repeats before rescheduling. */
                activity.timerHandler.removeMessages(MSG_KEY_REPEAT);

                long timeStampMills = System.currentTimeMillis();
                TouchGesture gesture = activity.gesture;
                // Button repeats set KEY_ENTER, which stops ACTION_MOVE from cancelling that
                // press.
                if (msg.obj == activity.psButton) {
                    activity.sendKey(RemoteKey.PS, (int) gesture.getElapsedTime(timeStampMills));
                    gesture.setState(TouchGesture.State.KEY_ENTER);
                } else if (msg.obj == activity.optionButton) {
                    activity.sendKey(RemoteKey.OPTION, (int) gesture.getElapsedTime(timeStampMills));
                    gesture.setState(TouchGesture.State.KEY_ENTER);
                } else if (msg.obj == activity.backButton) {
                    activity.sendKey(RemoteKey.BACK, (int) gesture.getElapsedTime(timeStampMills));
                    gesture.setState(TouchGesture.State.KEY_ENTER);
                } else {
                    // NONE or CANCEL after a full second means the body was held without reaching
                    // a direction, so it becomes an ENTER and the glow fades in at the touch-down
                    // point.
                    if (gesture.isState(TouchGesture.State.NONE) || gesture.isState(TouchGesture.State.CANCEL)) {
                        /** Tapping */

                        gesture.setState(TouchGesture.State.KEY_ENTER);
                        activity.sendKey(RemoteKey.ENTER, (int) gesture.getElapsedTime(timeStampMills));

                        /** Tap-area feedback ON display */
                        ImageView areaGlow = activity.tapGlow;
                        areaGlow.setVisibility(View.VISIBLE);
                        areaGlow.setX(gesture.getStartPoint().x - areaGlow.getWidth() / 2.0f);
                        areaGlow.setY(gesture.getStartPoint().y - areaGlow.getHeight() / 2.0f);
                        /** Fade in for .13s */
                        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                        fadeIn.setDuration(130);
                        areaGlow.startAnimation(fadeIn);
                    } else {
                        // A held direction resends the key of the current state; otherwise a
                        // gesture that reports a key entered resends ENTER.
                        if (gesture.isDirection()) {
                            /** Direction */
                            activity.sendKey(activity.directionToKey(gesture.getState()), (int) gesture.getElapsedTime(timeStampMills));
                            gesture.setState(gesture.getState());
                            activity.showDirectionFeedback();
                        } else if (gesture.isKeyEntered()) {
                            /** Tap area */
                            activity.sendKey(RemoteKey.ENTER, (int) gesture.getElapsedTime(timeStampMills));
                            gesture.setState(gesture.getState());
                        }
                    }
                }

                // A fresh message keeps the same obj so the chain stays tied to the same button or
                // to the body.
                final Message message = new Message();
                message.what = MSG_KEY_REPEAT;
                message.obj = msg.obj;
                activity.timerHandler.sendMessageDelayed(message, DEFAULT_TIMEOUT);
                break;
            }
        }
    }

    /**
     * Ending active gesture if it's direction. (turning off the key.)
     */
    private void endActiveGesture() {
        /** end key repeat */
        timerHandler.removeMessages(MSG_KEY_REPEAT);

        /** Release the key if one has been sent */
        if (null != gesture && !gesture.isKeyOff() && !gesture.isState(TouchGesture.State.NONE)) {
            // Only a gesture past NONE gets KEY_OFF here; the body UP and CANCEL paths move a NONE
            // gesture to KEY_ENTER first so its touch-down ENTER is still released.
            long timeStampMills = System.currentTimeMillis();
            sendKey(RemoteKey.KEY_OFF, (int) gesture.getElapsedTime(timeStampMills));
            gesture.setState(TouchGesture.State.KEY_OFF);
            // Fades out whichever glow matches the previous state.
            showDirectionFeedback();
        }
    }

    // Animates only when the state differs from the previous one: the old direction or tap glow
    // fades out over 450 ms and a new direction glow fades in over 130 ms. Fill-after holds each
    // end alpha, so faded glows stay invisible until faded in again. Requires a non-null gesture.
    private void showDirectionFeedback() {
        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f), fadeOut = new AlphaAnimation(1f, 0f);
        fadeIn.setDuration(130);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(450);
        fadeOut.setFillAfter(true);

        Logger.debug("showDirection", gesture.getPreviousState() + "->" + gesture.getState());
        if (gesture.getState() != gesture.getPreviousState()) {
            switch (gesture.getPreviousState()) {
            case UP:
                upGlow.startAnimation(fadeOut);
                break;
            case DOWN:
                downGlow.startAnimation(fadeOut);
                break;
            case RIGHT:
                rightGlow.startAnimation(fadeOut);
                break;
            case LEFT:
                leftGlow.startAnimation(fadeOut);
                break;
            case KEY_ENTER:
                tapGlow.startAnimation(fadeOut);
                break;
            default:
                break;
            }

            switch (gesture.getState()) {
            case UP:
                upGlow.setVisibility(View.VISIBLE);
                upGlow.startAnimation(fadeIn);
                break;
            case DOWN:
                downGlow.setVisibility(View.VISIBLE);
                downGlow.startAnimation(fadeIn);
                break;
            case RIGHT:
                rightGlow.setVisibility(View.VISIBLE);
                rightGlow.startAnimation(fadeIn);
                break;
            case LEFT:
                leftGlow.setVisibility(View.VISIBLE);
                leftGlow.startAnimation(fadeIn);
                break;
            default:
                break;
            }
        }
    }

    // Maps the four direction states to their keys; any other state returns null.
    private RemoteKey directionToKey(TouchGesture.State d) {
        RemoteKey k = null;
        switch (d) {
        case UP:
            k = RemoteKey.UP;
            break;
        case DOWN:
            k = RemoteKey.DOWN;
            break;
        case RIGHT:
            k = RemoteKey.RIGHT;
            break;
        case LEFT:
            k = RemoteKey.LEFT;
            break;
        default:
        }
        return k;
    }

    // Only the keyboard result is acted on: its finish-all code closes this screen with
    // RESULT_CANCELED; results from the comment viewer and second screen are ignored.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_OSK:
            if (resultCode == RESULT_CODE_FINISH_ALL) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
            break;
        default:
        }
    }

    // Each navigation handler checks the guard timer, so taps within a second of showMainView
    // start nothing.
    public void onImageHomeClick(View v) {
        Logger.debug(TAG, "onImageHomeClick");
        if (!mainHandler.hasMessages(MULTIPLE_GUARD_TIMER))
            showMainView();
    }

    public void onImageCommentViewerClick(View v) {
        Logger.debug(TAG, "onImageCommentViewerClick");
        if (!mainHandler.hasMessages(MULTIPLE_GUARD_TIMER)) {
            // REORDER_TO_FRONT brings an existing instance of the target forward instead of
            // stacking another.
            Intent intent = new Intent(this, ActivityResolver.getCommentViewerActivityClass(this));
            Bundle param = new Bundle();
            param.putBoolean("isSwitch", true);
            intent.putExtras(param);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_CODE_COMMENT_VIEWER);
        }
    }

    public void onImageRemoteKeyboardClick(View v) {
        Logger.debug(TAG, "onImageRemoteKeyboardClick");
        if (!mainHandler.hasMessages(MULTIPLE_GUARD_TIMER)) {
            Intent intent = new Intent(this, RemoteOskActivity.class);
            Bundle param = new Bundle();
            param.putBoolean("fullScreen", true);
            param.putBoolean("slideOut", true);
            intent.putExtras(param);
            // NO_ANIMATION suppresses the default transition, and overridePendingTransition then
            // applies the keyboard's slide-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_CODE_OSK);
            overridePendingTransition(R.anim.slide_in_osk, 0);
        }
    }

    public void onImageRemoteControlClick(View v) {
        Logger.debug(TAG, "onImageRemoteControlClick");
    }

    public void onImageSecondScreenClick(View v) {
        Logger.debug(TAG, "onImageSecondScreenClick");
        if (!mainHandler.hasMessages(MULTIPLE_GUARD_TIMER)) {
            Intent intent = new Intent(this, SecondScreenActivity.class);
            Bundle param = new Bundle();
            param.putBoolean("isSwitch", true);
            intent.putExtras(param);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_CODE_SECOND_SCREEN);
        }
    }

    /**
     * <pre>
     * Initializations
     * </pre>
     */

    private void initViews() {
        // Also runs on configuration change, so any held key is released and the gesture dropped
        // before the views it refers to are replaced; OPEN_RC is sent each time.
        endActiveGesture();
        remoteControl.sendKey(RemoteKey.OPEN_RC.getCode(), 0);
        gesture = null;

        setContentView(R.layout.layout_activity_2ndscreen_remote_control);
        // fitsInScreen measures the layout just set, so the small layout is chosen only after the
        // full one is inflated and found too tall in landscape.
        if (DeviceUtil.isLandscape(this) && !fitsInScreen()) {
            setContentView(R.layout.layout_activity_2ndscreen_remote_control_small);
        }

        Point screenSize = DeviceUtil.getScreenSize(this);

        psButton = (ImageButton) findViewById(R.id.second_screen_ps_button);
        psButton.setOnTouchListener(buttonTouchListener);

        optionButton = (Button) findViewById(R.id.second_screen_option_button);
        optionButton.setOnTouchListener(buttonTouchListener);

        backButton = (Button) findViewById(R.id.second_screen_back_button);
        backButton.setOnTouchListener(buttonTouchListener);

        RelativeLayout body = (RelativeLayout) findViewById(R.id.second_screen_remocon_body);
        body.setOnTouchListener(bodyTouchListener);

        /** For view only */
        upGlow = (ImageView) findViewById(R.id.second_screen_image_view_up_glow);
        downGlow = (ImageView) findViewById(R.id.second_screen_image_view_down_glow);
        rightGlow = (ImageView) findViewById(R.id.second_screen_image_view_right_glow);
        leftGlow = (ImageView) findViewById(R.id.second_screen_image_view_left_glow);
        tapGlow = (ImageView) findViewById(R.id.second_screen_image_view_tap_glow);

        // Hit areas scale with densityDpi; the back area also takes the screen width in pixels.
        int screenDpi = getResources().getDisplayMetrics().densityDpi;
        optionHitArea = new OptionHitArea(screenDpi);
        psHitArea = new PsHitArea(screenDpi);
        backHitArea = new BackHitArea(screenDpi, screenSize.x);

        /** Convert millimetres to pixels */
        cancelDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, DEFAULT_CANCEL_DISTANCE_DIP,
                getResources().getDisplayMetrics());
        directionDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, DEFAULT_DIRECTION_DISTANCE_DIP,
                getResources().getDisplayMetrics());

        CompanionUtilRemoteControl.registerActivity(this);
    }

    // Sums the layout-param heights of eight views in the landscape body and compares the total
    // with the display rect height; e.g. 900 px of views on a 720 px display returns false. A
    // missing landscape body or any exception counts as fitting.
    private boolean fitsInScreen() {
        try {
            Rect viewSize = new Rect();
            @SuppressWarnings("deprecation")
            Display display = getWindowManager().getDefaultDisplay();
            display.getRectSize(viewSize);

            View bodyLayout = (View) findViewById(R.id.second_screen_body_layout_landscape);
            int viewHeight = 0;
            if (null != bodyLayout) {
                int center = bodyLayout.findViewById(R.id.second_screen_for_layout_center).getLayoutParams().height;
                int control = bodyLayout.findViewById(R.id.second_screen_for_image_center).getLayoutParams().height;
                int space_navi = bodyLayout.findViewById(R.id.second_screen_for_space_navigate).getLayoutParams().height;
                int navi = bodyLayout.findViewById(R.id.second_screen_text_navigate).getLayoutParams().height;
                int tap = bodyLayout.findViewById(R.id.second_screen_text_tap).getLayoutParams().height;
                int up = bodyLayout.findViewById(R.id.second_screen_image_view_up).getLayoutParams().height;
                int down = bodyLayout.findViewById(R.id.second_screen_image_view_down).getLayoutParams().height;
                int bottom = bodyLayout.findViewById(R.id.second_screen_footer).getLayoutParams().height;
                viewHeight = center + control + space_navi + navi + tap + up + down + bottom;
            } else {
                return true;
            }

            if (viewHeight > viewSize.height()) {
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }

        return true;
    }

    // mainHandler is created first because open takes it.
    private void initConnection() {
        mainHandler = new MainHandler(this);
        remoteControl = new CompanionUtilRemoteControl();
        remoteControl.open(this, mainHandler);
    }

    // The null check makes a second call, as from onDestroy after onPause, do nothing.
    private void releaseConnection() {
        if (null != remoteControl) {
            remoteControl.release();
            remoteControl = null;
        }
    }

    /** The screen keeps its orientation until the pad is built (MSG_START). */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    // Called from MSG_START once the views exist.
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * <pre>
     * Interaction
     * </pre>
     */

    private void sendKey(RemoteKey key, int duration) {
        // duration is the gesture's elapsed milliseconds, or 0 for the first send of a press.
        remoteControl.sendKey(key.getCode(), duration);
    }

    private boolean isConnected() {
        return remoteControl.isConnected();
    }

    // Handles connection messages and the guard timer for the activity held in ActivityHandler's
    // activityReference; every message is ignored once the activity is gone, finishing or has
    // released its connection.
    private static class MainHandler extends ActivityHandler {

        public MainHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "handleMessage [" + msg.what + "]");

            RemoteControlActivity activity = (RemoteControlActivity) activityReference.get();
            if (activity == null || activity.isFinishing() || activity.remoteControl == null)
                return;

            switch (msg.what) {
            // Fires one second after showMainView started SelectActivity, closing this screen
            // unless onResume or onNewIntent removed it.
            case MULTIPLE_GUARD_TIMER:
                Logger.debug(TAG, "MULTIPLE_GUARD_TIMER");
                activity.finishWithResult(Activity.RESULT_OK);
                break;
            // Views are built only here, then orientation is unlocked; a connection that is not up
            // shows the dialog.
            case MSG_START:
                activity.initViews();
                activity.unlockOrientation();
                if (!activity.isConnected())
                    activity.showDisconnectedDialog();
                break;
            case MSG_TERMINATE:
                Logger.debug(TAG, "MSG_TERMINATE");
                activity.finishWithResult(Activity.RESULT_OK);
                break;
            case MSG_DISCONNECTED:
                // When the application is not ready and AppState reports no visible activity, the
                // screen finishes with RESULT_CANCELED instead of showing the dialog.
                if (!CustomApplication.isReady() && !AppState.isAnyActivityVisible()) {
                    activity.finishWithResult(Activity.RESULT_CANCELED);
                } else {
                    activity.showDisconnectedDialog();
                }
                break;
            default:
                break;
            }
        }
    }

    // isFinishing makes repeat calls do nothing; the connection is terminated before finish, and
    // onPause then sees isFinishing and releases it.
    private void finishWithResult(int result) {
        if (isFinishing())
            return;

        if (null != remoteControl) {
            remoteControl.terminate();
        }
        setResult(result);
        finish();
    }

    // Skipped while finishing or during the guard second; any previous dialog is dismissed first
    // so one exists at a time. Both OK and cancel lead to showMainView.
    private void showDisconnectedDialog() {
        if (isFinishing()) {
            return;
        }

        if (mainHandler.hasMessages(MULTIPLE_GUARD_TIMER))
            return;

        dismissDialog();

        String message = getResources().getString(R.string.msg_comp_error_disconnected);

        disconnectDialog = new CompanionUtilErrorDialog(this);
        disconnectDialog.setMessage(message);
        disconnectDialog.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMainView();
                    }
                });
        disconnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showMainView();
            }
        });
        disconnectDialog.show();
    }

    // Clearing the field stops onStart from rebuilding the dialog.
    private void dismissDialog() {
        if (null != disconnectDialog) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    // The guard check keeps back presses, dialog buttons and clicks within one second from
    // starting SelectActivity again; posting the guard also schedules this activity's finish one
    // second later.
    private synchronized void showMainView() {
        Logger.debug(TAG, "showMainView");
        if (mainHandler.hasMessages(MULTIPLE_GUARD_TIMER)) {
            Logger.debug(TAG, "showMainView: Multiple guard");
            return;
        }
        Intent intent = new Intent(this, SelectActivity.class);
        Bundle param = new Bundle();
        param.putString("url", "scecompcall://showMainView");
        param.putString("from", RemoteControlActivity.class.getSimpleName());
        intent.putExtras(param);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MULTIPLE_GUARD_TIMER),
                DEFAULT_MULTIPLE_GUARD_TIMEOUT);
    }

    // Back key down goes to showMainView instead of the default back behaviour; all other events,
    // including back key up, go to super.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            showMainView();
            handled = true;
        } else
            handled = super.dispatchKeyEvent(event);
        return handled;
    }

    /**
     * <pre>
     * Enum
     * </pre>
     */

    private enum RemoteKey {
        /**
         * Each key is a distinct bit, from UP = 1 to CLOSE_RC = 1 << 11 = 2048; sendKey passes the
         * code as an int.
         */
        UP(1), DOWN(1 << 1), RIGHT(1 << 2), LEFT(1 << 3), ENTER(1 << 4), BACK(1 << 5), OPTION(1 << 6), PS(1 << 7), KEY_OFF(
                1 << 8), CANCEL(1 << 9), OPEN_RC(1 << 10), CLOSE_RC(1 << 11);

        private int code;

        RemoteKey(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

}
