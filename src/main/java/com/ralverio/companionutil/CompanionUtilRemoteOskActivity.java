package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilRemoteOskActivity extends CompanionUtilBaseActivity
        implements CompanionUtilResultListener {

    private static final String TAG = CompanionUtilRemoteOskActivity.class
            .getSimpleName();

    private CompanionUtilSessionManager sessionClient = null;
    private CompanionUtilErrorDialog disconnectDialog;
    private MessageHandler handler;

    private CompanionUtilSoftKeyListenerLinearLayout softKeyLayout;

    private TextView infoText;

    private LinearLayout headerPadding;

    private EditText editText;
    private Button doneButton;

    private TextView warningText;
    private LinearLayout warningPadding;

    private String pendingText = null;
    private String currentText = "";

    private boolean passwordMode = false;
    protected boolean multiLineMode = false;
    private boolean capitalizeSentences = false;

    private boolean finishOnClose = false;

    private int validationMode = 0;
    private int enterAction = 0;
    private int cursorPosition = 0;
    private int maxLength = 0;

    private boolean inputEnabled = false;

    private boolean slideOutAnimation = false;

    private boolean started = true;

    private boolean windowFocused = false;

    private final ServiceConnection serviceConnection = new
            ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    Logger.debug(TAG, "onServiceConnected");

                    CompanionUtilSessionService.SessionServiceBinder sessionServiceBinder =
                            (CompanionUtilSessionService.SessionServiceBinder)
                                    service;
                    sessionClient = sessionServiceBinder.getService();
                    if (null == sessionClient) {
                        Logger.error(TAG, "getService() is failed");
                    } else {
                        sessionClient.registerCallback(CompanionUtilRemoteOskActivity.this);

                        String[] result = sessionClient.serviceCommand(0, null);
                        CommandResponse response = new CommandResponse(result);
                        if (!response.isError()) {
                            requestStrings();
                        } else {
                            showDisconnectDialog();
                        }
                        setSessionActive(true);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.debug(TAG, "onServiceDisconnected");
                    if (null != sessionClient) {
                        setSessionActive(false);
                        sessionClient
                                .unregisterCallback(CompanionUtilRemoteOskActivity.this);
                        sessionClient = null;
                    }
                }
            };

    private final CompanionUtilSoftKeyListenerLinearLayout
            .OnSoftKeyShownListener softKeyListener = new
            CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
                @Override
                public void onSoftKeyShown(int viewHeight) {
                    float fDensity = getResources()
                            .getDisplayMetrics().density;
                    int limitHeight = (int) (70.0F * fDensity);

                    Logger.debug(TAG, "### onSoftKeyShownListener: " +
                            "[limitHeight]" + limitHeight + " [viewHeight]" +
                            viewHeight);

                    // Too little room for the view outside portrait: switch to portrait
                    if (limitHeight > viewHeight) {
                        if (getResources().getConfiguration().
                                orientation != Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo
                                    .SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Initializing parameters
        Intent intent = this.getIntent();
        if (null != intent) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                slideOutAnimation = extras.getBoolean("slideOut", false);
                int mode = extras.getInt("mode", 0);
                if ((mode & 1) == 1) {
                    finishOnClose = true;
                }
            }
        }

        // Configuring activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new MessageHandler(this);
        initViews();
        updateFocus();

        // Binding to companion session service
        Intent serviceIntent = new Intent(this, CompanionUtilSessionService
                .class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        setSessionActive(false);

        // Finishing activity when it goes to background
        if (!isFinishing()) {
            finishWithResult();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        setSessionActive(false);

        // Unbinding from companion session service
        if (null != sessionClient) {
            sessionClient.unregisterCallback(this);
        }
        unbindService(serviceConnection);

        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != editText) {
            int pos = editText.getSelectionEnd();
            if (pos >= 0) {
                cursorPosition = pos;
            }
        }

        // For updating layout
        initViews();
        updateFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (windowFocused != hasFocus) {
            if (hasFocus) {
                windowFocused = hasFocus;
                Handler messageHandler = new Handler();
                Message mes = Message.obtain(messageHandler, new Runnable() {
                    @Override
                    public void run() {
                        if (windowFocused) {
                            updateFocus();
                        }
                    }
                });
                messageHandler.sendMessage(mes);
            }
        }
    }

    protected void applyLayout() {
        if (multiLineMode) {
            setContentView(getLayoutId(
                    "companionutil_layout_activity_remote_osk_multi_line"));
        } else {
            setContentView(getLayoutId(
                    "companionutil_layout_activity_remote_osk_single_line"));
        }
    }

    /**
     * Initializing views
     */
    private void initViews() {
        applyLayout();

        if (!multiLineMode) {
            softKeyLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(getViewId(
                    "com_ralverio_companionutil_id_remote_osk_linear_layout"));
            softKeyLayout.setListener(softKeyListener);

            infoText = (TextView) findViewById(getViewId(
                    "com_ralverio_companionutil_id_remote_osk_info_text"));

            headerPadding = (LinearLayout) findViewById(getViewId(
                    "com_ralverio_companionutil_id_remote_osk_header_padding"));
            updateInfoVisibility();
        }

        final String initialText = getInitialText();

        // Initializing EditText
        editText = (EditText) findViewById(getViewId(
                "com_ralverio_companionutil_id_remote_osk_edit_text"));
        int inputType = editText.getInputType();
        if (multiLineMode) {
            inputType |= InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
        }
        if (passwordMode) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if (capitalizeSentences) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        editText.setInputType(inputType);
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter
                (maxLength);
        editText.setFilters(new InputFilter[]{lengthFilter, new
                LineBreakFilter()});

        // Setting text
        editText.setText(initialText);
        editText.requestFocus();

        int length = editText.getText().toString().length();
        if (cursorPosition > length) {
            cursorPosition = length;
        }
        editText.setSelection(cursorPosition);
        editText.setVerticalScrollBarEnabled(true);
        editText.setOnEditorActionListener(new EditorActionListener());

        // Add text watcher
        editText.addTextChangedListener(new EditTextWatcher());

        // EditText transparency
        if (inputEnabled) {
            editText.setAlpha(1f);
        } else {
            editText.setAlpha(0.4F);
        }

        // Initializing Button
        doneButton = (Button) findViewById(getViewId(
                "com_ralverio_companionutil_id_remote_osk_done_button"));
        if (!inputEnabled || !isInputAcceptable(multiLineMode,
                validationMode, initialText)) {
            doneButton.setAlpha(0.4F);
            doneButton.setEnabled(false);
        } else {
            doneButton.setAlpha(1f);
            doneButton.setEnabled(true);
        }
        switch (enterAction) {
            case 1:
                doneButton.setText(getStringId(
                        "com_ralverio_companionutil_msg_send_vb"));
                break;
            case 2:
                doneButton.setText(getStringId(
                        "com_ralverio_companionutil_msg_search"));
                break;
            case 3:
                doneButton.setText(getStringId(
                        "com_ralverio_companionutil_msg_osk_go"));
                break;
            default:
                doneButton.setText(getStringId(
                        "com_ralverio_companionutil_msg_osk_enter"));
                break;
        }

        // Validation
        warningText = (TextView) findViewById(getViewId(
                "com_ralverio_companionutil_id_remote_osk_warning_text"));
        warningPadding = (LinearLayout) findViewById(getViewId(
                "com_ralverio_companionutil_id_remote_osk_padding_layout"));
        if (isValidInput(multiLineMode, validationMode, initialText)) {
            warningText.setVisibility(View.GONE);
            warningPadding.setVisibility(View.GONE);
        } else {
            warningText.setVisibility(View.VISIBLE);
            warningPadding.setVisibility(View.VISIBLE);
        }

        // If tapped other than EditText, the focus is moved to EditText and
        // the OSK is shown
        ScrollView editTextScrollView = (ScrollView) findViewById(getViewId(
                "com_ralverio_companionutil_id_remote_osk_edit_scroll"));
        if (null != editTextScrollView) {
            editTextScrollView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    updateFocus();
                    return false;
                }
            });
        }
    }

    private void finishWithResult() {
        sendCancelRequest();

        Intent resultIntent = new Intent();
        RemoteOskData data = new RemoteOskData();
        data.setResultCode(RESULT_OK);
        data.setErrorCode(0);
        resultIntent.putExtra("RemoteOskData", data);
        setResult(RESULT_OK, resultIntent);
        finish();
        if (slideOutAnimation) {
            overridePendingTransition(0, getAnimId(
                    "companionutil_anim_slide_out_osk"));
        }
    }

    private void finishWithDisconnect() {
        Intent resultIntent = new Intent();
        RemoteOskData data = new RemoteOskData();
        data.setResultCode(3);
        data.setErrorCode(-2131228669);
        resultIntent.putExtra("RemoteOskData", data);
        setResult(3, resultIntent);
        finish();
        if (slideOutAnimation) {
            overridePendingTransition(0, getAnimId(
                    "companionutil_anim_slide_out_osk"));
        }
    }

    private void submitText() {
        if (isInputAcceptable(multiLineMode, validationMode, editText.getText
                ().toString()) && inputEnabled) {
            sendDoneRequest();
            resetState();

            // Requesting the initial string again after a delay
            handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug(TAG, "onKeyBack");
            // Back key for finishing remote OSK
            finishWithResult();
            result = false;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * button Back click
     *
     * @param v view
     */
    public void onButtonBackClick(View v) {
        Logger.debug(TAG, "onButtonBackClick");
        finishWithResult();
    }

    /**
     * button DoneBack click
     *
     * @param v view
     */
    public void onButtonDoneBackClick(View v) {
        Logger.debug(TAG, "onButtonDoneBackClick");
        submitText();
    }

    private void onDoneClicked() {
        handler.removeMessages(6);
        if (!multiLineMode) {
            if (doneButton.isEnabled()) {
                submitText();
            } else {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    private void setSessionActive(boolean active) {
        SessionManager.getInstance().setActive(active);
        if (null != sessionClient) {
            sessionClient.serviceCommand(30, null);
        }
    }

    private static boolean isValidInput(final boolean multiLineMode, int mode,
                                        final String target) {
        boolean result = false;
        switch (mode) {
            case 1:
            case 4:
            case 5:
                result = isAsciiText(multiLineMode, target);
                break;
            case 2:
            case 3:
                result = isNumericText(multiLineMode, target);
                break;
            default:
                result = isNonNull(multiLineMode, target);
                break;
        }
        return result;
    }

    private static boolean isInputAcceptable(final boolean multiLineMode, int
            mode, final String target) {
        boolean result = false;
        result = isValidInput(multiLineMode, mode, target);
        if (result) {    // Empty is inputtable but not acceptable
            if (target.isEmpty()) {
                result = false;
            }
        }
        return result;
    }

    private static String getLineSeparator() {
        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator != null && lineSeparator.equals("\r\n")) {
            lineSeparator = "\r\n";
        } else {
            lineSeparator = "\n";
        }
        return lineSeparator;
    }

    private static boolean isAsciiText(final boolean multiLineMode, final
    String target) {
        boolean result = false;
        if (null != target) {
            if (target.isEmpty()) {
                result = true;
            } else {
                String str = target;
                if (multiLineMode) {
                    // replace any type of new line to empty
                    str = str.replaceAll(getLineSeparator(), "");
                    str = str.replaceAll("\\u000A", "");
                }
                if (str.matches("^[\\u0020-\\u007E]+$")) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static boolean isNumericText(final boolean multiLineMode, final
    String target) {
        boolean result = false;
        if (null != target) {
            if (target.isEmpty()) {
                result = true;
            } else {
                String str = target;
                if (multiLineMode) {
                    // replace any type of new line to empty
                    str = str.replaceAll(getLineSeparator(), "");
                    str = str.replaceAll("\\u000A", "");
                }
                if (str.matches("^[\\u0030-\\u0039\\u002C-\\u002E]+$")) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static boolean isNonNull(final boolean multiLineMode, final String
            target) {
        boolean result = false;
        if (null != target) {
            result = true;
        }
        return result;
    }

    private void updateFocus() {
        if (inputEnabled) {
            editText.setFocusable(true);
            editText.setEnabled(true);
            editText.setFocusableInTouchMode(true);

            // show OSK
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager
                    .SHOW_FORCED);
        } else {
            editText.setEnabled(false);
            editText.setFocusable(false);

            // hide OSK
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void updateInfoVisibility() {
        if (!multiLineMode) {
            if (inputEnabled) {
                infoText.setVisibility(View.GONE);
                headerPadding.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                headerPadding.setVisibility(View.GONE);
            }
        }
    }

    private String getInitialText() {
        return (pendingText != null) ? pendingText : currentText;
    }

    private void resetState() {
        inputEnabled = false;

        // Initializing parameters
        passwordMode = false;
        multiLineMode = false;
        capitalizeSentences = false;
        validationMode = 0;
        enterAction = 0;
        cursorPosition = 0;
        maxLength = 0;
        pendingText = null;
        currentText = "";

        handler.removeMessages(6);

        initViews();
        updateFocus();
    }

    private void retryServiceRequest(Object obj) {
        requestStrings();
    }

    private void handleInitResult(Object obj) {

        InitialStringData initialStringResult = (InitialStringData) obj;

        Logger.debug(TAG, "msgProcInitialString obj:" + initialStringResult);

        // Remove delayed message
        handler.removeMessages(1);

        int startResult = initialStringResult.getResult();
        if (0 != startResult) {
            Logger.warn(TAG, "StartResult Error:" + startResult);

            // Retry
            handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
        } else {
            // Enable IME
            inputEnabled = true;

            // Getting launch parameters and current text
            passwordMode = initialStringResult.isPassword();
            multiLineMode = initialStringResult.isMultiLine();
            if (passwordMode) { // password mode is always single line
                multiLineMode = false;
            }
            capitalizeSentences = initialStringResult.isCapitalizeSentences();
            validationMode = initialStringResult.getValidationMode();
            enterAction = initialStringResult.getEnterAction();
            maxLength = initialStringResult.getMaxLength();
            currentText = (null != initialStringResult.getText()) ?
                    initialStringResult.getText() : "";
            cursorPosition = currentText.length();
            if (cursorPosition > maxLength) {
                cursorPosition = maxLength;
            }

            initViews();
            updateFocus();
        }
    }

    private void handleChangeString(Object obj) {
        ChangeStringData changeStringRequest = (ChangeStringData) obj;
        Logger.debug(TAG, "msgProcChangeString:" + changeStringRequest.toString());

        pendingText = null;
        currentText = (changeStringRequest.getText() != null) ?
                changeStringRequest.getText() : "";
        cursorPosition = currentText.length();
        if (cursorPosition > maxLength) {
            cursorPosition = maxLength;
        }

        editText.setText(currentText);
        editText.setSelection(cursorPosition);
        updateFocus();
    }

    private void handleOption(Object obj) {

        OptionData optionRequest = (OptionData) obj;

        Logger.debug(TAG, "msgProcOption:" + optionRequest.getOption());

        resetState();

        // Requesting the initial string again after a delay
        handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
    }

    private void handleSessionState(Object obj) {

        if (finishOnClose) {
            boolean isActived = (Boolean) obj;
            if (!isActived) {
                finishWithResult();
            }
        }
    }

    private String[] requestStrings() {
        String[] result = null;
        if (null != sessionClient) {
            result = sessionClient.serviceCommand(11, null);

            // Setting delay for 10s
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), 10000L);
        }
        return result;
    }

    private void sendDoneRequest() {
        if (inputEnabled) {
            OptionData request = new OptionData(0);

            sessionClient.serviceCommand(13, request);
        }
    }

    private void sendCancelRequest() {
        if (inputEnabled) {
            OptionData request = new OptionData(1);

            sessionClient.serviceCommand(13, request);
        }
    }

    private void sendEditRequest(int preEditIndex, int preEditLength, int
            caretIndex, int startEdit, int length, String str) {
        if (inputEnabled) {

            ChangeStringData request = new ChangeStringData(preEditIndex,
                    preEditLength, caretIndex,
                    startEdit, length, str);

            sessionClient.serviceCommand(12, request);
        }
    }

    private void showDisconnectDialog() {

        if (!isFinishing() && null == disconnectDialog) {
            String errorMessage = getResources().getString(getStringId(
                    "com_ralverio_companionutil_msg_comp_error_disconnected"));
            disconnectDialog = new
                    CompanionUtilErrorDialog(
                            CompanionUtilRemoteOskActivity.this);
            disconnectDialog.setMessage(errorMessage);
            disconnectDialog.setButton(getResources()
                            .getString(getStringId("com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithDisconnect();
                        }
                    });

            disconnectDialog.setOnCancelListener(new DialogInterface
                    .OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithDisconnect();
                }
            });
            if (!isFinishing()) {
                disconnectDialog.show();
            }
        }
    }

    @Override
    public void onResultReady(int result, Object obj) {

        Logger.debug(TAG, "onResultReady() recv[" + result + "]");

        Message msg = handler.obtainMessage();

        switch (result) {
            case 2:
                msg.what = 2;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            case 4:
                msg.what = 4;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            case 8:
                msg.what = 5;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            case 21:
                msg.what = 7;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            default:
                break;
        }

        return;
    }

    private class EditTextWatcher implements TextWatcher {

        private int editIndex = 0;
        private int editLength = 0;
        private int caretIndex = 0;
        private int preEditIndex = 0;
        private int preEditLength = 0;

        private boolean hasSpan = false;
        private boolean prevHasSpan = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Logger.debug(TAG, "beforeTextChanged start[" + start + "],count[" +
                    count + "],after[" + after + "]");

            preEditIndex = 0;
            preEditLength = 0;
            caretIndex = 0;
            editIndex = 0;
            editLength = 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Logger.debug(TAG, "onTextChanged start[" + start + "],before[" +
                    before + "],count[" + count + "]");

            preEditIndex = 0;
            preEditLength = 0;
            editIndex = start;
            editLength = count;
            caretIndex = editIndex + editLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.debug(TAG, "afterTextChanged:" + s.toString());

            boolean isValid = isValidInput(multiLineMode, validationMode, s
                    .toString());

            if (isInputAcceptable(multiLineMode, validationMode, s.toString()) &&
                    inputEnabled) {
                doneButton.setAlpha(1f);
                doneButton.setEnabled(true);
            } else {
                doneButton.setAlpha(0.4F);
                doneButton.setEnabled(false);
            }

            if (!isValid && inputEnabled) {
                warningText.setVisibility(View.VISIBLE);
                warningPadding.setVisibility(View.VISIBLE);
            } else {
                warningText.setVisibility(View.GONE);
                warningPadding.setVisibility(View.GONE);
            }

            prevHasSpan = hasSpan;

            hasSpan = false;
            Object[] spans = s.getSpans(0, s.length(), Object.class);
            if (spans != null) {
                int spanFlag = Spanned.SPAN_COMPOSING;
                for (Object span : spans) {
                    if ((s.getSpanFlags(span) & spanFlag) == spanFlag) {
                        hasSpan = true;
                        break;
                    }
                }
            }

            if (null != pendingText) {
                if (hasSpan != prevHasSpan
                        || !pendingText.equals(s.toString())) {

                    pendingText = s.toString();

                    if (isValid) {
                        if (hasSpan) {
                            preEditIndex = editIndex;
                            preEditLength = editLength;
                            caretIndex = editIndex + editLength;
                            editIndex = 0;
                            editLength = 0;
                            hasSpan = true;
                        }

                        Logger.debug(TAG,
                                new StringBuilder(
                                        "afterTextChanged preEditIndex[")
                                        .append(preEditIndex)
                                        .append("],preEditLen[")
                                        .append(preEditLength)
                                        .append("],caretIndex[")
                                        .append(caretIndex).append("],editIndex[")
                                        .append(editIndex).append("],editLen[")
                                        .append(editLength).append("],str[")
                                        .append(s).append(']').toString());

                        // keep cursor position
                        cursorPosition = caretIndex;

                        // Send edit request
                        sendEditRequest(preEditIndex, preEditLength, caretIndex,
                                editIndex, editLength, s.toString());
                    }
                }
            } else {
                if (!currentText.equals(s.toString())) {

                    pendingText = s.toString();

                    if (isValid) {
                        if (hasSpan) {
                            preEditIndex = editIndex;
                            preEditLength = editLength;
                            caretIndex = editIndex + editLength;
                            editIndex = 0;
                            editLength = 0;
                            hasSpan = true;
                        }

                        Logger.debug(TAG,
                                new StringBuilder(
                                        "afterTextChanged preEditIndex[")
                                        .append(preEditIndex)
                                        .append("],preEditLen[")
                                        .append(preEditLength)
                                        .append("],caretIndex[")
                                        .append(caretIndex).append("],editIndex[")
                                        .append(editIndex).append("],editLen[")
                                        .append(editLength).append("],str[")
                                        .append(s).append(']').toString());

                        // keep cursor position
                        cursorPosition = caretIndex;

                        // Send edit request
                        sendEditRequest(preEditIndex, preEditLength, caretIndex,
                                editIndex, editLength, s.toString());
                    }
                }
            }
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Logger.debug(TAG, new StringBuilder("onEditorAction:actionId = ")
                    .append(actionId).append(" event = ")
                    .append((event == null) ? "null" : (Object) event).toString());

            boolean result = false;
            if (null != event) {
                final int keyCode = event.getKeyCode();
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    Logger.debug(TAG, "onEditorAction check");
                    if (multiLineMode) {
                        result = false;
                    } else {
                        onDoneClicked();
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    private static class MessageHandler extends Handler {

        private final WeakReference<CompanionUtilRemoteOskActivity>
                activityRef;

        public MessageHandler(CompanionUtilRemoteOskActivity activity) {
            activityRef = new WeakReference<CompanionUtilRemoteOskActivity>
                    (activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilRemoteOskActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            Logger.info(TAG, "handleMessage what[" + msg.what + "]");
            switch (msg.what) {
                case 1:
                    activity.retryServiceRequest(msg.obj);
                    break;
                case 2:
                    activity.handleInitResult(msg.obj);
                    break;
                case 3:
                    activity.handleChangeString(msg.obj);
                    break;
                case 4:
                    activity.handleOption(msg.obj);
                    break;
                case 5:
                    // Error while the activity is started
                    if (activity.started) {
                        activity.showDisconnectDialog();
                    } else {
                        // Error but activity still background
                        if (activity.slideOutAnimation) {
                            activity.finishWithDisconnect();
                        } else {
                            // Disconnected dialog is shown
                            activity.showDisconnectDialog();
                        }
                    }
                    break;
                case 6:
                    activity.onDoneClicked();
                    break;
                case 7:
                    activity.handleSessionState(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private class LineBreakFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            CharSequence result = source;
            if (!multiLineMode) {
                String lineSeparator = getLineSeparator();
                if (source.toString().equals(lineSeparator) || source.toString
                        ().equals("\\u000A")) {
                    // In single-line mode a line break acts as the done action
                    Message msg = handler.obtainMessage();
                    msg.what = 6;
                    msg.obj = null;
                    handler.sendMessage(msg);
                    result = "";
                }
            }
            return result;
        }
    }
}
