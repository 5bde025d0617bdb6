/*
 * Lets the user write a message and post a link to Facebook through the SDK's ShareApi, in a
 * dialog-sized window on tablets and full-screen otherwise. onCreate pulls the link out of the
 * incoming EXTRA_TEXT. The send button then runs onButtonSendClick, postToFacebook and shareLink,
 * and the share callback either closes the activity or shows an error dialog. The pendingAction
 * flag, the progress view's visibility and the single held dialog together keep one post in flight
 * at a time. Keyboard visibility is polled through the main-thread handler, and updateLayout
 * reshapes the screen whenever that state, the configuration or multi-window mode changes.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.CompanionUtilSoftKeyListenerLinearLayout;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.util.Locale;

/**
 * Activity for Facebook share
 */
public class FacebookShareActivity extends BaseActivity {
    private static final String logTag = FacebookShareActivity.class.getSimpleName();

    /**
     * Set by setSendingState and true from the start of a send until its callback resets it. It is
     * held as a Boolean, so hasPendingAction needs onCreate's setSendingState(false) to have run
     * first, or unboxing null throws.
     */
    private Boolean pendingAction;

    /**
     * The one message dialog currently on screen, or null; showMessageDialog replaces it and
     * dismissDialog clears it.
     */
    private CompanionUtilErrorDialog progressDialog;

    private CallbackManager callbackManager;

    private RelativeLayout hiddenMarginLayout;

    private CompanionUtilAdjustProgressHorizontalView sendingImageView;

    /**
     * Link to share, taken from EXTRA_TEXT in onCreate; it stays null when no text arrived, and
     * shareLink then builds content with no URL.
     */
    private String contentUrl = null;

    private View imagePreviewContainer;
    /**
     * True while the soft keyboard is judged open; updateLayout treats it like multi-window mode
     * and switches to the compact layout.
     */
    private boolean softKeyShown = false;

    private TextView postText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.PEOPLE_EDIT_ADDFRIEND);
        }

        super.onCreate(savedInstanceState);
        /* for Tablet */
        if (!DeviceUtil.isTablet(getApplicationContext())) {
            setTheme(R.style.NoTitleBarTheme);
        }
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initActivity();

        if (DeviceUtil.isTablet(getApplicationContext())) {
            /* for Tablet */
            setContentView(R.layout.layout_activity_facebook_share_dialog);
        } else {
            setContentView(R.layout.layout_activity_facebook_share);
        }

        hiddenMarginLayout = (RelativeLayout) findViewById(R.id.id_facebook_share_hidden_margin);
        sendingImageView = (CompanionUtilAdjustProgressHorizontalView) findViewById(R.id.sending_image_view);

        // The SDK is initialized before the callback manager is created and before any access
        // token or profile is read.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // Starts with the input and send button enabled, and gives pendingAction its first value.
        setSendingState(false);
        Bundle extras = getIntent().getExtras();
        postText = (TextView) findViewById(R.id.postText);
        imagePreviewContainer = findViewById(R.id.id_facebook_imagePreview_container);

        postText.setText("");
        if (extras != null && extras.size() >= 1) {
            String text = extras.getString(Intent.EXTRA_TEXT, "");
            if (text != null && !text.isEmpty()) {
                int index = text.indexOf("http://");
                if (index < 0) {
                    index = text.indexOf("https://");
                }
                if (index >= 0) {
                    contentUrl = text.substring(index);
                } else {
                    contentUrl = text;
                }
            }
        }

        CompanionUtilSoftKeyListenerLinearLayout layout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R.id.id_facebook_share_main_layout);
        // The layout reports size changes to softKeyListener, which decides whether the keyboard
        // is open.
        layout.setListener(softKeyListener);

        updateLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(logTag, "onActivityResult:" + requestCode + ", " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to the Facebook callback manager after the base class has
        // seen it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the keyboard also cancels the keyboard poll.
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeMessages(MSG_WHAT_CHECK_SOFT_KEY_LISTENER);
        // Restarts the keyboard poll one second after resuming; removing the message first keeps
        // only one poll pending.
        handler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_SOFT_KEY_LISTENER, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The progress view keeps its visibility across onStop, which only stops its animations,
        // so showing it again here restarts them.
        if (isProgressShowing()) {
            setProgressVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sendingImageView.stopAnimations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sendingImageView.hide();

        // Drops the dialog and any queued layout update or keyboard check so none stays pending
        // after destruction.
        releaseHandlers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideKeyboard();
        updateLayout();
        // The layout is updated at once for the new configuration and again 500 ms later; removing
        // the queued message first keeps at most one delayed pass.
        handler.removeMessages(MSG_WHAT_UPDATE_LAYOUT);
        handler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_LAYOUT, 500);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        /*
         * When multi-window mode has been changed, terminating soft key board.
         * Trigger to update display.
         */
        if (isInMultiWindowMode) {
            // Entering multi-window clears the keyboard flag directly, matching what
            // softKeyListener does in that mode, so updateLayout below sees the current state.
            softKeyShown = false;
        }
        hideKeyboard();
        updateLayout();
    }

    /**
     * Shows or hides the main form; showing progress hides it and the message dialog shows it
     * again.
     */
    protected void setMainContentVisibility(int visibility) {
        findViewById(R.id.main_contents).setVisibility(visibility);
    }

    public void onButtonSendClick(View v) {
        // While a send is under way, further taps only log. A send needs both a current access
        // token and a loaded profile; without either, the user sees the generic error.
        if (!hasPendingAction()) {
            AccessToken accessTokenObj = AccessToken.getCurrentAccessToken();
            Profile profileObj = Profile.getCurrentProfile();
            if (accessTokenObj != null && profileObj != null) {
                setSendingState(true);
                postToFacebook();
            } else {
                Logger.w(logTag, "invalid status.");
                showErrorMessage(R.string.msg_error_occurred);
            }
        } else {
            Logger.w(logTag, "has Pending Action.");
        }
    }

    public void onButtonCancelClick(View v) {
        closeActivity();
    }

    /**
     * Handler message codes: a delayed layout pass and a repeat of the keyboard check.
     */
    private static final int MSG_WHAT_UPDATE_LAYOUT = 100;
    private static final int MSG_WHAT_CHECK_SOFT_KEY_LISTENER = 101;

    /**
     * Decides whether the soft keyboard is open from how far the visible window frame ends above
     * the bottom of the screen. The int argument is only logged, so the handler's poll can call
     * this with 0.
     */
    private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener softKeyListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
        @Override
        public void onSoftKeyShown(int visibility) {
            Logger.d(logTag, "### onSoftKeyShownListener: [viewHeight]" + visibility);
            boolean isShown = false;
            if (DeviceUtil.isInMultiWindowMode(FacebookShareActivity.this)) {
                Logger.d(logTag, "ignore in multi-window mode.");
                softKeyShown = false;
            } else {
                Point outSize = DeviceUtil.getScreenSize(FacebookShareActivity.this);
                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

                // More than 120 px of hidden height counts as a keyboard. For example, screen
                // height 1920 with frame bottom 1100 leaves 820, so the keyboard counts as shown,
                // while a 96 px gap does not.
                isShown = (outSize.y - outRect.bottom > 120);
                Logger.i(logTag, "isShown " + isShown);

                // Only a change schedules a layout pass, 200 ms later.
                if (isShown != softKeyShown) {
                    softKeyShown = isShown;
                    handler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_LAYOUT, 200);
                }

                // While the keyboard is open the check repeats every second, so its closing is
                // seen even without a size event. Once it is found closed, the poll stops renewing
                // itself.
                if (softKeyShown) {
                    handler.removeMessages(MSG_WHAT_CHECK_SOFT_KEY_LISTENER);
                    handler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_SOFT_KEY_LISTENER, 1000);
                }
            }
        }
    };

    /**
     * Runs the delayed layout passes and keyboard checks on the main thread, and skips both once
     * the activity is finishing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.i(logTag, "what[" + msg.what + "]");
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_UPDATE_LAYOUT:
                    updateLayout();
                    break;
                case MSG_WHAT_CHECK_SOFT_KEY_LISTENER:
                    softKeyListener.onSoftKeyShown(0);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * post content to Facebook
     */
    private void postToFacebook() {
        AccessToken accessTokenObj = AccessToken.getCurrentAccessToken();
        Logger.i(logTag, "postImageToFacebook :" + accessTokenObj);
        // A visible progress view means a post is already being sent, so this call only logs.
        if (isProgressShowing()) {
            Logger.e(logTag, "isShowProgress is true.");
        } else {
            // Progress goes up before the network check, so showNetworkError has to take it down
            // again on that path.
            setProgressVisible(true);

            if (!DeviceUtil.isNetworkConnected(getApplicationContext())) {
                showNetworkError();
            } else {
                // The typed text becomes the post message, contentUrl the link, and a fixed string
                // resource its description.
                shareLink(postText.getText().toString(), contentUrl,
                    getResources().getString(
                        R.string.msg_send_me_friend_request), new FacebookCallback() {

                        @Override
                        public void onSuccess(Object data) {
                            handleSuccess((Sharer.Result) data);
                        }

                        private void handleSuccess(Sharer.Result result) {
                            Logger.d(logTag, "Success!");
                            // A callback that arrives after the activity has started finishing
                            // changes no UI.
                            if (isFinishing()) {
                                return;
                            }
                            resetSendingState();
                            // Success closes the screen only when the SDK returns a post id; a
                            // result without one is shown as an error.
                            if (result.getPostId() != null) {
                                closeActivity();
                            } else {
                                showErrorMessage(R.string.msg_error_occurred);
                            }
                        }

                        @Override
                        public void onCancel() {
                            Logger.d(logTag, "Canceled");
                            setProgressVisible(false);

                            if (isFinishing()) {
                                return;
                            }
                            // A cancelled share closes the screen without any message.
                            resetSendingState();
                            closeActivity();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Logger.d(
                                logTag,
                                String.format(Locale.ENGLISH, "Error: %s", error.toString()));
                            setProgressVisible(false);

                            if (isFinishing()) {
                                return;
                            }
                            resetSendingState();
                            showErrorMessage(R.string.msg_error_occurred);
                        }

                        // Re-enables the input and removes the progress view; each callback that
                        // reaches the UI calls this before closing or showing an error.
                        private void resetSendingState() {
                            setSendingState(false);
                            setProgressVisible(false);
                        }
                    });
            }
        }
    }

    /**
     * Share link to Facebook
     *
     * @param message     Message for post
     * @param url         Target Url to share
     * @param description Description of the shared link
     * @param callback    Result callback
     */
    private void shareLink(String message, String url, String description,
        FacebookCallback<Sharer.Result> callback) {
        // The link is null when contentUrl is null, the title is a single space, and the preview
        // image comes from a fixed address.
        final ShareLinkContent content = new ShareLinkContent.Builder()
                                            .setContentUrl(url != null ? Uri.parse(url) : null)
                                            .setContentTitle(" ")
                                            .setImageUrl(
                Uri.parse("http://images.example/common_img"
                    + "/friend_request_v2.png"))
                                            .setContentDescription(description).build();
        final ShareApi shareApi = new ShareApi(content);
        // An empty message is left unset rather than posted as empty text.
        if (message != null && !message.isEmpty()) {
            shareApi.setMessage(message);
        }
        // The callback receives the outcome, and postToFacebook's handlers reset the sending state
        // from there.
        shareApi.share(callback);
    }

    /**
     * show network error
     */
    private void showNetworkError() {
        // Undoes what onButtonSendClick and postToFacebook set up before the error appears.
        setSendingState(false);
        setProgressVisible(false);

        boolean isNetworkAvailable = DeviceUtil.isNetworkAvailable(getApplicationContext());
        // The message depends on whether any network is available: available but not connected
        // gives the connection error, and none available gives the network-off message.
        int msgId = isNetworkAvailable ? R.string.msg_error_network_connection :
                        R.string.msg_error_comp_network_off;
        showErrorMessage(msgId);
    }

    /**
     * Disable the Send button and input field while posting. Prevents obvious
     * double-posting.
     *
     * @param enabled true while posting
     */
    private void setSendingState(Boolean enabled) {
        // The views are looked up on each call, and a missing one is skipped while pendingAction
        // is still set.
        EditText textField = (EditText) findViewById(R.id.postText);
        Button sendButton = (Button) findViewById(R.id.button_post);

        pendingAction = enabled;
        if (textField != null) {
            textField.setEnabled(!enabled);
        }
        if (sendButton != null) {
            sendButton.setEnabled(!enabled);
        }
    }

    /**
     * Check pending action
     *
     * @return is pending or not
     */
    private boolean hasPendingAction() {
        return pendingAction;
    }

    /**
     * show message dialog
     *
     * @param resourceId of String Message
     */
    private void showErrorMessage(int resourceId) {
        final String message = getResources().getString(resourceId);
        showMessageDialog(message);
    }

    /**
     * show message dialog
     *
     * @param message to show in dialog
     */
    private void showMessageDialog(String message) {
        // Only one dialog is held, so any earlier one is dismissed first.
        dismissDialog();
        progressDialog = new CompanionUtilErrorDialog(this);
        progressDialog.setMessage(message);
        // Both the OK button and cancelling go through dismissDialog, which also clears the field.
        progressDialog.setButton(
            getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
            }
        });

        // The form is made visible again because showing progress hid it; nothing is shown once
        // the activity is finishing.
        if (!isFinishing()) {
            setMainContentVisibility(View.VISIBLE);
            progressDialog.show();
        }
    }

    /**
     * Dismiss dialog
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideKeyboard() {

        // Uses the text field's window token to hide the keyboard, and skips the hiding when
        // postText is null; the poll is cancelled either way.
        if (postText != null) {
            InputMethodManager manager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(postText.getWindowToken(), 0);
        }

        handler.removeMessages(MSG_WHAT_CHECK_SOFT_KEY_LISTENER);
    }

    private void releaseHandlers() {
        dismissDialog();
        handler.removeMessages(MSG_WHAT_UPDATE_LAYOUT);
        handler.removeMessages(MSG_WHAT_CHECK_SOFT_KEY_LISTENER);
    }

    /**
     * Progress counts as showing whenever the sending view is VISIBLE; postToFacebook and onStart
     * rely on this rather than on pendingAction.
     */
    private boolean isProgressShowing() {
        CompanionUtilAdjustProgressHorizontalView sendingImageView = (CompanionUtilAdjustProgressHorizontalView) findViewById(
            R.id.sending_image_view);
        if (sendingImageView != null && sendingImageView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void setProgressVisible(boolean isVisible) {
        // Showing resets and restarts the animation and hides the form. Hiding leaves the form
        // invisible, so callers in this class follow it with a dialog or finish().
        if (isVisible) {
            sendingImageView.resetSlots();
            sendingImageView.setVisibility(View.VISIBLE);
            sendingImageView.startAnimations();
            setMainContentVisibility(View.INVISIBLE);
        } else {
            sendingImageView.setVisibility(View.INVISIBLE);
            sendingImageView.stopAnimations();
        }
    }

    private void updateLayout() {
        // The compact layout applies in multi-window mode or while the keyboard is open, whatever
        // the actual orientation.
        boolean isLandscape = DeviceUtil.isInMultiWindowMode(this) || softKeyShown;

        if (DeviceUtil.isTablet(getApplicationContext())) {
            final AuthManager mgr = AuthManager.getInstance();
            final float widthRatio = mgr.getScale();
            final float heightRatio = mgr.getDensity();

            // Dialog width in px is scale times width in dp times density. For example, 550 dp
            // with scale 1.0 and density 2.0 gives 1100 px, and the height wraps the content.
            final int dialogWidth = (int) (widthRatio * getDialogWidthDp() * heightRatio);
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // In compact mode with a navigation bar, the top padding is cleared; every other case
            // keeps the current top padding and sets the other sides to 0.
            int paddingTop = hiddenMarginLayout.getPaddingTop();
            if (isLandscape) {
                if (DeviceUtil.getNavigationBarHeight(this) > 0) {
                    if (paddingTop != 0) {
                        hiddenMarginLayout.setPadding(0, 0, 0, 0);
                    }
                } else {
                    hiddenMarginLayout.setPadding(0, paddingTop, 0, 0);
                }
            } else {
                hiddenMarginLayout.setPadding(0, paddingTop, 0, 0);
            }
        }

        // Compact mode hides the image preview and limits the text to 5 lines instead of 10.
        if (isLandscape) {
            imagePreviewContainer.setVisibility(View.GONE);
            postText.setMaxLines(5);
        } else {
            imagePreviewContainer.setVisibility(View.VISIBLE);
            postText.setMaxLines(10);
        }
    }

    private int getDialogWidthDp() {
        int resultDp = 550;/* width of dialog is 550 */
        if (DeviceUtil.isInMultiWindowMode(this)) {
            Configuration conf = getResources().getConfiguration();
            // In multi-window mode the 550 dp width is capped at the screen width minus 56 dp; for
            // example, a screen 500 dp wide gives 444 dp.
            if (resultDp > conf.screenWidthDp - 56) {
                resultDp = conf.screenWidthDp - 56;
            }
        }
        Logger.d(logTag, "getDialogWidthDp : " + resultDp);

        return resultDp;
    }

    private void closeActivity() {
        finish();
    }
}
