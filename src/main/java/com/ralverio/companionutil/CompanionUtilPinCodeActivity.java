/*
 * Shows a screen for entering an eight-character PIN, sends it through a bound session service,
 * and turns the service's asynchronous answer into this activity's result. The UI is built only
 * after the service connects and returns server data; from then on fillView drives a small state
 * machine (input, processing, error dialog, failed) that swaps layouts and keyboard visibility.
 * Service results arrive through onResultReady, are queued on a handler holding a weak reference,
 * and reach handleResult. Each call to finish moves to the failed state, which stops a second
 * finish and sends service command 5 on cancel and error exits.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Registers itself with the session service as the listener for command results, so it must
 * unregister before the session reference is dropped.
 */
public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements
        CompanionUtilResultListener {
    /**
     * Handler message codes; a timeout and a retry are both turned into the synthetic event 2051
     * before reaching handleResult.
     */
    private final static String logTag = CompanionUtilPinCodeActivity.class.getSimpleName();
    private final static int MSG_RESULT_READY = 1;
    private final static int MSG_TIMEOUT = 2;
    private final static int MSG_RETRY = 3;

    /**
     * Screen states stored in currentState; FAILED is terminal and makes handleResult,
     * finishWithResult and finish do nothing more.
     */
    private final static int PINCODE_STATE_INPUT = 0;
    private final static int PINCODE_STATE_PROCESSING = 1;
    private final static int PINCODE_STATE_ERROR_DIALOG = 2;
    private final static int PINCODE_STATE_FAILED = 3;

    /**
     * Mirrors the edit text through PinCodeTextWatcher so typed digits survive layout rebuilds;
     * cleared after a retry dialog is dismissed.
     */
    private String pinCode = "";
    private CompanionUtilServerData serverData = null;
    private CompanionUtilSessionManager session;
    private EditText pinCodeInput;
    private Button sendButton;

    /**
     * Stays -1 until the first fillView call; fillView maps any unknown state, including -1, to
     * FAILED.
     */
    protected int currentState = -1;
    protected CompanionUtilAdjustProgressHorizontalView loadingView;
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Holds the detail sent back with a result code of 3; set from the mapped event in the
     * dialogs, or from the raw event type when finishOnError is set.
     */
    private int errorCode;

    /**
     * Non-null while a dialog is up, which stops a second dialog from being stacked on top of it.
     */
    private CompanionUtilErrorDialog errorDialog;

    private boolean finishOnError = false;
    /**
     * Read later by the deferred runnable in onWindowFocusChanged, so it reflects focus at run
     * time rather than when the runnable was queued.
     */
    private boolean windowFocused = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the low four bits of the system flags are all zero, errors end the activity at once
        // instead of showing a dialog.
        if ((CompanionUtilSystemInfo.getInstance().getFlags() & 0x0F) == 0) {
            finishOnError = true;
        }
        else {
            finishOnError = false;
        }
        // No layout is set here; the first screen is drawn in onServiceConnected once server data
        // is available.
        final Intent i = new Intent(this, CompanionUtilSessionService.class);
        bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt below; because the state stays INPUT, fillView does not force the
        // keyboard open again, so it remains hidden after the change.
        if (currentState == PINCODE_STATE_INPUT) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinCodeInput.getWindowToken(), 0);
        }
        fillView(currentState);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Posting defers the keyboard request until the focus change has been processed, and the
        // check inside runs only if focus is still held and input is still shown.
        final Handler h = new Handler();
        h.sendMessage(Message.obtain(h, new Runnable() {
            @Override
            public void run() {
                if (windowFocused && currentState == PINCODE_STATE_INPUT) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinCodeInput, InputMethodManager.SHOW_FORCED);
                }
            }
        }));
    }

    public void onButtonCancelClick(final View v) {
        Logger.debug(logTag, "onButtonCancelClick");
        finishWithCode(Activity.RESULT_CANCELED);
    }

    public void onButtonSendClick(final View v) {
        Logger.debug(logTag, "onButtonSendClick");
        submitPinCode();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The back key cancels in every state, including while processing; the service is then
        // sent command 5 through finishWithResult.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithCode(Activity.RESULT_CANCELED);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pinCodeInput != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinCodeInput.getWindowToken(), 0);
        }
        // The timeout is dropped only when leaving for good; a plain pause keeps it pending.
        if (isFinishing()) {
            handler.removeMessages(MSG_TIMEOUT);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadingView != null) {
            loadingView.stopAnimations();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loadingView != null) {
            loadingView.startAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds also after a disconnect or a failed connection, when no session is held.
        if (session != null) {
            session.unregisterCallback(this);
            session = null;
        }
        // Pending messages are removed so none reaches a destroyed activity, although the handler
        // also drops them once the activity is finishing.
        this.unbindService(this.serviceConnection);
        handler.removeMessages(MSG_RESULT_READY);
        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_RETRY);
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Activity touch events arrive only when no view consumed them, so a tap on empty space
        // hides the keyboard during input.
        Logger.verbose(logTag, "X:" + event.getX() + ",Y:" + event.getY());
        if (currentState == PINCODE_STATE_INPUT) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinCodeInput.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // finishWithResult and the pass code hand-off set FAILED before calling finish, so command
        // 5 is sent here only for other direct finish calls.
        if (currentState != PINCODE_STATE_FAILED) {
            fillView(PINCODE_STATE_FAILED);
            if (session != null) {
                session.serviceCommand(5, null);
            }
        }
        super.finish();
    }

    @Override
    public void onResultReady(final int resultId, final Object objValue) {
        Logger.verbose(logTag, "onResultReady recv[" + resultId
                + "]");
        // Result codes 0 and 8 are forwarded to the handler so they are processed on the main
        // thread that created it; any other code is ignored.
        final Message msg = handler.obtainMessage();
        switch (resultId) {
            case 0:
                msg.what = MSG_RESULT_READY;
                msg.obj = objValue;
                handler.sendMessage(msg);
                break;
            case 8:
                msg.what = MSG_RETRY;
                msg.obj = objValue;
                handler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    private void handleResult(final Object obj) {
        // The event object must be a CompanionUtilEvent; both MSG_RESULT_READY and the synthetic
        // timeout and retry paths supply one.
        final int eventType = ((CompanionUtilEvent) obj).getEventType();
        if (currentState != PINCODE_STATE_FAILED) {
            // Event 2051 is handled in any state; other events only while processing
            if (currentState == PINCODE_STATE_PROCESSING
                    || eventType == 2051) {
                // Any handled event cancels the pending one-minute timeout so it cannot fire
                // afterwards.
                handler.removeMessages(MSG_TIMEOUT);
                switch (eventType) {
                    case 0:
                        // Success posts a notification for the connected server and returns
                        // RESULT_OK, which skips command 5.
                        CompanionUtilNotifier.showNotification(this, serverData.getId());
                        finishWithCode(Activity.RESULT_OK);
                        break;
                    case 22:
                        // FORWARD_RESULT makes the pass code activity answer this activity's
                        // caller; FAILED is set first so the finish below neither sets a result
                        // nor sends command 5.
                        final Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        fillView(PINCODE_STATE_FAILED);
                        finish();
                        break;
                    case 23:
                    case 26:
                        // Events 23 and 26 let the user try again from the input screen instead of
                        // ending the activity.
                        showRetryDialog(eventType);
                        break;
                    default:
                        // Every other event, including the synthetic 2051, ends with result 3
                        // either directly or after the user closes the error dialog.
                        if (finishOnError) {
                            errorCode = eventType;
                            finishWithResult(3, errorCode);
                        }
                        else {
                            showErrorDialog(eventType);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Feeds event 2051 into handleResult; it matches no specific case, so it takes the default
     * error path even when the state is not PROCESSING.
     */
    private void handleTimeout() {
        handleResult(new CompanionUtilEvent(2051, 0));
    }

    private void handleRetry() {
        handleResult(new CompanionUtilEvent(2051, 0));
    }

    private void submitPinCode() {
        // Ignores sends outside the input state, for example a second Enter after the screen
        // switched to processing.
        if (pinCodeInput == null || currentState != PINCODE_STATE_INPUT) {
            return;
        }
        final String pincode = pinCodeInput.getText().toString();
        if (!isValidPinCode(pincode)) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinCodeInput.getWindowToken(), 0);
        // Locks the field so nothing more can be typed while the layout changes to processing.
        pinCodeInput.setEnabled(false);
        pinCodeInput.setFocusable(false);
        sendPinCode(pincode);
    }

    private void sendPinCode(final String pinCode) {
        // Switching to PROCESSING first means the answer to command 20 is accepted by
        // handleResult.
        fillView(PINCODE_STATE_PROCESSING);
        final AccountStore store = AccountStore.getInstance();
        // The PIN is handed over through the AccountStore singleton and the pass code is cleared
        // before command 20 is issued.
        store.setPinCode(pinCode);
        store.setPassCode("");
        session.serviceCommand(20, null);
        // Give up waiting for an answer after one minute
        handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), 60000L);
    }

    private void showRetryDialog(final int eventType) {
        if (errorDialog == null) {
            // ERROR_DIALOG is not PROCESSING, so ordinary results are ignored while the dialog is
            // open.
            this.fillView(PINCODE_STATE_ERROR_DIALOG);
            String msg = CompanionUtilErrorMessages.getMessage(this, eventType);
            // Event 23 replaces the generic message with the wrong-number text; event 26 keeps the
            // generic one.
            if (eventType == 23) {
                msg = this.getResources().getString(getStringId("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }

            errorCode = CompanionUtilErrorCodeMapper.map(eventType);
            errorDialog = new CompanionUtilErrorDialog(this);
            errorDialog.setMessage(msg);
            errorDialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Dismissing by button or by cancel clears the typed PIN and returns to a
                    // fresh input screen, where fillView forces the keyboard open again.
                    pinCode = "";
                    errorDialog = null;
                    fillView(PINCODE_STATE_INPUT);
                }
            });
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pinCode = "";
                    errorDialog = null;
                    fillView(PINCODE_STATE_INPUT);
                }
            });

            // Skips showing the dialog when the activity is already finishing.
            if (!isFinishing()) {
                errorDialog.show();
            }
        }
    }

    private void showErrorDialog(final int eventType) {
        if (errorDialog == null) {
            fillView(PINCODE_STATE_ERROR_DIALOG);
            final String msg = CompanionUtilErrorMessages.getMessage(this, eventType);
            errorCode = CompanionUtilErrorCodeMapper.map(eventType);
            errorDialog = new CompanionUtilErrorDialog(this);
            errorDialog.setMessage(msg);
            errorDialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Both the button and cancelling end the activity; the FAILED guard in
                    // finishWithResult keeps a second call from doing anything.
                    finishWithResult(3, errorCode);
                }
            });
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    finishWithResult(3, errorCode);
                }
            });

            if (!isFinishing()) {
                errorDialog.show();
            }
        }
    }

    /**
     * Replaces the whole content view, so any view reference taken from a previous layout no
     * longer points at what is on screen.
     */
    protected void showLayout(final int state) {
        if (state == PINCODE_STATE_INPUT) {
            setContentView(getLayoutId("companionutil_layout_activity_pincode_input"));
            // The loading view belongs to the processing layout, so its reference is released when
            // the input layout replaces it.
            if (loadingView != null) {
                loadingView.hide();
                loadingView = null;
            }
        }
        else if (state == PINCODE_STATE_PROCESSING) {
            setContentView(getLayoutId("companionutil_layout_activity_login_processing"));
            loadingView = (CompanionUtilAdjustProgressHorizontalView)
                    findViewById(getViewId("com_ralverio_companionutil_id_login_processing_loading_image"));
        }
    }

    /**
     * Must run after setContentView because the listener is attached to a view inside the current
     * layout.
     */
    protected void setupSoftKeyListener() {
        final CompanionUtilSoftKeyListenerLinearLayout layout =
                (CompanionUtilSoftKeyListenerLinearLayout) findViewById(getViewId("com_ralverio_companionutil_id_pincode_linear_layout"));
        layout.setListener(softKeyListener);
    }

    private void fillView(final int state) {
        // The previous state decides below whether the keyboard must be forced open.
        final int oldState = currentState;
        currentState = state;
        switch (state) {
            case PINCODE_STATE_INPUT:
                showLayout(state);
                final TextView tv = (TextView) findViewById(getViewId("com_ralverio_companionutil_id_pincode_input_title_text"));
                // serverData must already be set, which holds because the input state is first
                // entered from onServiceConnected.
                tv.setText(serverData.getName());
                pinCodeInput = (EditText) findViewById(getViewId("com_ralverio_companionutil_id_pincode_edit_text"));
                pinCodeInput.setText(pinCode);
                pinCodeInput.setSelection(pinCode.length());
                pinCodeInput.setOnEditorActionListener(new PinCodeEditorActionListener());
                // A new watcher is added each time, but each rebuild inflates a fresh edit text,
                // so watchers do not pile up on one field.
                pinCodeInput.addTextChangedListener(new PinCodeTextWatcher());
                sendButton = (Button) findViewById(getViewId("com_ralverio_companionutil_id_send_button"));
                // The send button is enabled only for exactly eight characters; for example a
                // restored 7-character PIN shows it dimmed to 0.4 and disabled.
                if (isValidPinCode(pinCode)) {
                    sendButton.setAlpha(1.0f);
                    sendButton.setEnabled(true);
                }
                else {
                    sendButton.setAlpha(0.4f);
                    sendButton.setEnabled(false);
                }
                pinCodeInput.requestFocus();
                tv.setText(serverData.getName());
                ((CompanionUtilAdjustHeaderTextView) tv).resize2();
                setupSoftKeyListener();
                // Forces the keyboard only on entry from another state, so a rebuild that stays in
                // INPUT does not reopen it.
                if (oldState != PINCODE_STATE_INPUT) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinCodeInput, InputMethodManager.SHOW_FORCED);
                }
                break;

            case PINCODE_STATE_PROCESSING:
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the old field's window token before the layout switch
                // replaces that field.
                imm.hideSoftInputFromWindow(pinCodeInput.getWindowToken(), 0);
                showLayout(state);
                final TextView titleView = (TextView) findViewById(getViewId("com_ralverio_companionutil_id_login_processing_title_text"));
                titleView.setText(serverData.getName());
                // showLayout has just looked up the loading view in the processing layout; its
                // slots are reset so the animation starts fresh.
                if (loadingView != null) {
                    loadingView.resetSlots();
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startAnimations();
                }
                break;
            case PINCODE_STATE_ERROR_DIALOG:
                if (loadingView != null) {
                    loadingView.hide();
                    loadingView = null;
                }
                break;
            case PINCODE_STATE_FAILED:
                if (loadingView != null) {
                    loadingView.hide();
                    loadingView = null;
                }
                break;
            default:
                currentState = PINCODE_STATE_FAILED;
            break;
        }
    }

    /**
     * The length is compared with a float, so only a string of exactly eight characters passes;
     * null fails.
     */
    private boolean isValidPinCode(final String pinCode) {
        if (pinCode != null) {
            if (pinCode.length() == 8.0f) {
                return true;
            }
        }
        return false;
    }

    private void finishWithCode(final int result) {
        finishWithResult(result, 0);
    }

    /**
     * Runs once: FAILED is set before the result so later calls, and the finish override, skip
     * their work.
     */
    private void finishWithResult(final int result, final int detail) {
        if (currentState != PINCODE_STATE_FAILED) {
            Logger.verbose(logTag, "finishResult");
            fillView(PINCODE_STATE_FAILED);
            // RESULT_OK skips command 5; cancel and error results send it while a session is still
            // bound.
            if (result != Activity.RESULT_OK && session != null) {
                session.serviceCommand(5, null);
            }
            final Intent i = new Intent();
            final Bundle b = new Bundle();
            // The detail is returned under the errorDetail extra, 0 for plain cancel and success.
            b.putInt("errorDetail", detail);
            i.putExtras(b);
            setResult(result, i);
            finish();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            Logger.debug(logTag, "onServiceConnected");
            // Registers for results before command 2 so no answer issued afterwards is missed.
            session = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (session == null) {
                Logger.error(logTag, "getService() is failed");
            }
            else {
                session.registerCallback(CompanionUtilPinCodeActivity.this);
                // Command 2 supplies the server data that every layout title needs; without it the
                // activity ends with result 3 and a fixed detail.
                final String[] response = session.serviceCommand(2, null);
                final CommandResponse cmdRes = new CommandResponse(response);

                if (!cmdRes.isError()) {
                    CompanionUtilPinCodeActivity.this.serverData = cmdRes.getServerData();
                    fillView(PINCODE_STATE_INPUT);
                }
                else {
                    Logger.error(logTag, "fail to get ServerData");
                    finishWithResult(3, -2131228415);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Logger.debug(logTag, "onServiceDisconnected");
            // Only the reference is dropped here; the binding itself is released in onDestroy.
            if (session != null) {
                session.unregisterCallback(CompanionUtilPinCodeActivity.this);
                session = null;
            }
        }
    };

    /**
     * Static with a weak reference so queued messages, such as the one-minute timeout, do not keep
     * a destroyed activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<CompanionUtilPinCodeActivity> activityRef;

        public ActivityHandler(final CompanionUtilPinCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            Logger.verbose(logTag, "what[" + msg.what + "]");
            final CompanionUtilPinCodeActivity activity = activityRef.get();
            // Drops every message once the activity is gone, finishing, or has no session, so
            // results after a disconnect are ignored.
            if (activity == null || activity.isFinishing() || activity.session == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RESULT_READY:
                    activity.handleResult(msg.obj);
                    break;

                case MSG_TIMEOUT:
                    activity.handleTimeout();
                    break;

                case MSG_RETRY:
                    activity.handleRetry();
                    break;

                default:
                    break;
            }
        }
    }

    private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener
            softKeyListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
        @Override
        public void onSoftKeyShown(final int viewHeight) {
            // Adjusts padding only on the input screen, where the message layout exists.
            if (currentState == PINCODE_STATE_INPUT) {
                final LinearLayout ll =
                        (LinearLayout) findViewById(getViewId("com_ralverio_companionutil_id_pincode_message_linear_layout"));
                final int layoutHeight = ll.getHeight();
                Logger.debug(logTag, "### onSoftKeyShownListener: [layoutHeight]" + layoutHeight + " [viewHeight]" + viewHeight);
                // If the message layout is taller than the visible height, a negative top padding
                // shifts it up; for example 600 against 400 gives a top padding of -200.
                if (layoutHeight > viewHeight) {
                    final int left = ll.getPaddingLeft();
                    final int right = ll.getPaddingRight();
                    final int bottom = ll.getPaddingBottom();
                    final int top = (viewHeight - layoutHeight);
                    // Setting padding only on change avoids extra layout passes when the listener
                    // reports the same height again.
                    if (top != ll.getPaddingTop()) {
                        ll.setPadding(left, top, right, bottom);
                    }
                }
                else {
                    // When the layout fits, all padding is reset to zero, including sides that
                    // were kept above.
                    ll.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    private class PinCodeEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            Logger.debug(logTag,
                    "onEditorAction:" + "actionId = " + actionId + " event = " + ((event == null) ? "null" : event));
            // Any IME action other than IME_NULL, or a hardware Enter, tries to submit;
            // submitPinCode still rejects wrong lengths and non-input states.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId != EditorInfo.IME_NULL) {
                Logger.debug(logTag, "onEditorAction check");
                submitPinCode();
                return true;
            }
            return false;
        }
    }

    private class PinCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            Logger.debug(logTag, "afterTextChanged:" + s.toString());
            // Keeps pinCode in sync so fillView can restore the text and cursor after a layout
            // rebuild.
            pinCode = s.toString();
            // Uses the same eight-character rule as fillView so the button state matches what
            // submitPinCode will accept.
            if (isValidPinCode(pinCode)) {
                sendButton.setAlpha(1.0f);
                sendButton.setEnabled(true);
            }
            else {
                sendButton.setAlpha(0.4f);
                sendButton.setEnabled(false);
            }
        }
    }

}
