package com.alvilia.psxandroid.activity;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.AccountExtrasChecker;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.ConnectState;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.SettingsInitializer;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.media.MediaTracker;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.ImageFileHelper;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.gcm.GcmPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener,
        AudioFocusListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();
    /**
     * Keyed by the same resource id that getErrorMessage receives.
     */
    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<>();

    /* message id of the voice recording timeout */
    private static final int TIMEOUT_RECODE_MSG = 102;
    /**
     * -1 means no result is pending. onActivityResult resets it on every call.
     */
    private int pendingResult = -1;
    private boolean fadeShown = false;

    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;
    private WebView webView;
    private WebviewActivityData data;
    private ImageRequest pageHelper;
    private ClientHandler clientHandler;
    private Context context;
    private OrientationHelper photoHelper;
    private final ActivityHandler handler = new ActivityHandler(this);
    private LaunchInfo audioController;
    private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;
    private MasterAccountPrefs accountListener;
    private MediaTracker cookieStore;
    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    private AudioFocusController audioFocus;
    private ConnectManager connectManager;
    private CallbackManager callbackManager;
    private boolean loginPending;
    private final List<String> publishPermissions = new ArrayList<String>();
    private CompanionUtilErrorDialog companionHelper;

    /**
     * name is the page function that gets the converted image, such as "setResultForSelectPhoto".
     */
    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(Context c, String s, Uri u) {
            context = c;
            name = s;
            uri = u;
        }
    }

    private static class ResultData {
        String url;
        String type;
        String body;
        String title;
        float progress;
        JSONObject json;
        String topUrl = null;
    }

    private enum PlayState {
        STOP,
        PLAY
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult[" + requestCode + "][" + resultCode + "]");
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result, before the request code is read, so the checks of pendingResult
        // further down always see -1.
        pendingResult = -1;
        // Every result goes to the Facebook CallbackManager first, whatever its request code.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 300:
                Uri finalUri = null;
                if (data != null && resultCode == RESULT_OK) {
                    finalUri = data.getData();
                }
                // Results that arrive before the page has finished loading are dropped. For 301
                // and 302 the image file has still been committed or deleted first.
                if (this.data.pageLoadFinished) {
                    convertImage(new ImageTaskParams(context, "setResultForSelectPhoto", finalUri));
                }
                break;
            case 301:
                // A failed or cancelled capture deletes the reserved file and nulls the URI, so
                // the page then gets a null URI. The URI is cleared after either outcome, so each
                // capture URI is used once.
                if (resultCode == RESULT_OK && this.data.cameraImageUri != null) {
                    ImageFileHelper.commitImage(context, this.data.cameraImageUri);
                    AppUtils.scanMediaFile(context, this.data.cameraImageUri.getPath());
                } else if (this.data.cameraImageUri != null) {
                    ImageFileHelper.deleteImage(context, this.data.cameraImageUri);
                    this.data.cameraImageUri = null;
                }
                if (this.data.pageLoadFinished) {
                    convertImage(new ImageTaskParams(context, "setResultForTakePicture",
                            this.data.cameraImageUri));
                }
                this.data.cameraImageUri = null;
                break;
            case 302:
                String takePhotoName = null;
                // takePhotoName is non-null only when the capture succeeded, so the crop step
                // below always gets a non-null URI. Clearing the field afterwards does not change
                // the Uri already put into the bundle.
                if (resultCode == RESULT_OK && this.data.cameraImageUri != null) {
                    takePhotoName = ImageSaver.getExtension(this.data.cameraImageUri,
                            getContentResolver());
                    ImageFileHelper.commitImage(context, this.data.cameraImageUri);
                    AppUtils.scanMediaFile(context, this.data.cameraImageUri.getPath());
                } else if (this.data.cameraImageUri != null) {
                    ImageFileHelper.deleteImage(context, this.data.cameraImageUri);
                    this.data.cameraImageUri = null;
                }
                if (this.data.pageLoadFinished) {
                    if (takePhotoName != null) {
                        try {
                            Intent cropIntent = new Intent(this, ActivityResolver.getImageEditActivityClass(this));
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", 302);
                            bundle.putParcelable("Uri",
                                    this.data.cameraImageUri);
                            bundle.putInt("width", 440);
                            bundle.putInt("height", 440);
                            bundle.putBoolean("isCamera", true);
                            cropIntent.putExtras(bundle);
                            cropIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivityForResult(cropIntent, 304);
                        } catch (Exception localException7) {
                            Logger.error(TAG, "Error:"
                                    + localException7.getClass());
                            sendResult("setResultForTakeEditPicture", "");
                        }
                    } else {
                        Logger.info(TAG, "setResultForTakeEditPicture[RESULT_CANCELED]");
                    }
                }
                this.data.cameraImageUri = null;
                break;
            case 303:
                Uri takePhotoUri = null;
                if (data != null && resultCode == RESULT_OK) {
                    takePhotoUri = data.getData();
                }
                if (takePhotoUri != null) {
                    try {
                        // The size is checked with limits of 128 and 128 before cropping. The
                        // break here leaves the whole case 303, so no crop activity is started.
                        if (!AppUtils.isValidImageSize(data.getData(), getContentResolver(),
                                128, 128)) {
                            sendResult("setResultForSelectEditPhoto", "error:invalid image size");
                            break;
                        }
                        Intent cropIntent = new Intent(this, ActivityResolver.getImageEditActivityClass(this));
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 303);
                        bundle.putInt("width", 440);
                        bundle.putInt("height", 440);
                        bundle.putParcelable("Uri", data.getData());
                        bundle.putBoolean("isCamera", false);
                        cropIntent.putExtras(bundle);
                        cropIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(cropIntent, 304);
                    } catch (Exception localException9) {
                        Logger.error(TAG, "Error:" + localException9.getClass());
                        sendResult("setResultForSelectEditPhoto", "error:no support");
                    }
                }
                break;
            case 304:
                String savePhotoName = null;
                if (data != null && resultCode == RESULT_OK) {
                    // NO_WRAP keeps the Base64 text on one line, so the "png," prefixed value goes
                    // to the page as a single string.
                    savePhotoName = Base64.encodeToString(
                            data.getByteArrayExtra("ByteImage"), Base64.NO_WRAP);
                }
                // With no returned Intent, savePhotoName stays null and reqType is 0, so neither
                // case below runs and the page gets no result.
                int reqType = data != null ? data.getIntExtra("type", 0) : 0;
                switch (reqType) {
                    case 302:
                        if (resultCode == RESULT_CANCELED) {
                            Logger.info(TAG, "setResultForTakeEditPicture[RESULT_CANCELED]");
                            break;
                        }
                        if (savePhotoName != null && !savePhotoName.startsWith("error:")) {
                            sendResult("setResultForTakeEditPicture", "png," + savePhotoName);
                        } else {
                            sendResult("setResultForTakeEditPicture", "");
                            Logger.error(TAG, "setResultForTakeEditPicture[extension is null]");
                        }
                        break;
                    case 303:
                        if (resultCode == RESULT_CANCELED) {
                            Logger.info(TAG, "setResultForSelectEditPhoto[RESULT_CANCELED]");
                        } else if (savePhotoName != null) {
                            sendResult("setResultForSelectEditPhoto", "png," + savePhotoName);
                        } else {
                            Logger.warn(TAG,
                                    "setResultForSelectEditPhoto[error:no support]");
                            sendResult("setResultForSelectEditPhoto", "error:no support");
                        }
                        break;
                }
                break;
            case 308:
                this.fadeShown = false;
                String result = "";
                if (resultCode == RESULT_OK) {
                    // A RESULT_OK without a "code" extra still reports RESULT_OK, with an empty
                    // value.
                    if (data != null && data.getStringExtra("code") != null) {
                        result = data.getStringExtra("code");
                        Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_OK]");
                    } else {
                        Logger.info(TAG,
                                "setResultForTakeVoucherCode[RESULT_OK] input keyboard");
                    }
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_OK",
                            result);
                } else if (resultCode == RESULT_CANCELED) {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_CANCELED",
                            result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_CANCELED]");
                } else if (resultCode == 3) {
                    if (pendingResult != -1) {
                        sendResultWithValue("setResultForTakeVoucherCode",
                                "RESULT_NOT_SUPPORT_MULTI_WINDOW", "");
                        Logger.info(TAG,
                                "setResultForTakeVoucherCode[RESULT_NOT_SUPPORT_MULTI_WINDOW]");
                    }
                } else if (resultCode == 2) {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_FAILED", result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_FAILED]");
                } else {
                    sendResultWithValue("setResultForTakeVoucherCode", "RESULT_FAILED", result);
                    Logger.info(TAG, "setResultForTakeVoucherCode[RESULT_FAILED UNKNOWN]");
                }
                break;
            case 309:
                this.fadeShown = false;
                String result2 = "";
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getStringExtra("code") != null) {
                        result2 = data.getStringExtra("code");
                        Logger.info(TAG, "setResultForTakeSignInCode[RESULT_OK]");
                    } else {
                        Logger.info(TAG,
                                "setResultForTakeSignInCode[RESULT_OK] input keyboard");
                    }
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_OK", result2);
                } else if (resultCode == RESULT_CANCELED) {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_CANCELED",
                            result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_CANCELED]");
                } else if (resultCode == 3) {
                    if (pendingResult != -1) {
                        sendResultWithValue("setResultForTakeSignInCode",
                                "RESULT_NOT_SUPPORT_MULTI_WINDOW", "");
                        Logger.info(TAG,
                                "setResultForTakeSignInCode[RESULT_NOT_SUPPORT_MULTI_WINDOW]");
                    }
                } else if (resultCode == 2) {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_FAILED", result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_FAILED]");
                } else {
                    sendResultWithValue("setResultForTakeSignInCode", "RESULT_FAILED", result2);
                    Logger.info(TAG, "setResultForTakeSignInCode[RESULT_FAILED UNKNOWN]");
                }
                break;
            case 256:
            case 257:
                if (this.data.pageLoadFinished) {
                    // Defaults to 0 when there is no Intent or it has no extras.
                    int errorDetail = data != null && data.getExtras() != null
                            ? data.getExtras().getInt("errorDetail") : 0;
                    connectManager.setPinPassResult(resultCode, errorDetail);
                }
                break;
        }
    }

    private boolean startVoiceRecording() {
        boolean result = false;
        requestAudioFocus();

        // On record error
        MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder arg0, int arg1, int arg2) {
                sendResult("setResultForRecordVoice", "");
                finishVoiceRecording();
                abandonAudioFocus();
            }
        };
        // An exception from startRecording counts as a failed start, and audio focus is released
        // below.
        try {
            result = audioController.startRecording(errorListener);
        } catch (Exception localException) {
        }
        if (result) {
            // A recording that starts successfully is given 600000 ms (10 minutes) before the
            // TIMEOUT_RECODE_MSG message is posted to handler.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(TIMEOUT_RECODE_MSG),
                    600000L);
        } else {
            abandonAudioFocus();
        }
        return result;
    }

    private void finishVoiceRecording() {
        if (audioController == null || !audioController.isRecording()) {
            return;
        }
        abandonAudioFocus();
        // The timeout message is removed only when the stop succeeds. A null recording is sent to
        // the page as an empty string.
        if (audioController.stopRecording()) {
            handler.removeMessages(TIMEOUT_RECODE_MSG);
            String result = audioController.getRecordedData();
            if (result != null) {
                sendResult("setResultForRecordVoice", result);
            } else {
                sendResult("setResultForRecordVoice", "");
            }
        } else {
            sendResult("setResultForRecordVoice", "");
        }
    }

    private boolean startPlayback(MediaPlayer.OnCompletionListener completionListener) {
        boolean result = false;
        requestAudioFocus();
        result = audioController.startPlaying(completionListener);
        if (!result) {
            abandonAudioFocus();
        }
        return result;
    }

    private void stopPlayback(boolean completely) {
        if (audioController == null) {
            return;
        }

        // Focus is released only if playback was running. "stopPlay" is sent only when stopPlaying
        // reports that something was stopped.
        if (audioController.isPlaying()) {
            abandonAudioFocus();
        }

        if (audioController.stopPlaying()) {
            sendResult("setResultForPlayVoice", "stopPlay");
        }

        // release() runs only when completely is true. Otherwise audioController stays usable for
        // later playback.
        if (completely) {
            audioController.release();
        }
    }

    private boolean requestAudioFocus() {
        return audioFocus.requestFocus();
    }

    private boolean abandonAudioFocus() {
        return audioFocus.abandonFocus();
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.debug(TAG, "onGainedAudioFocus:");
    }

    @Override
    public void onLostAudioFocus(boolean isTransientLoss) {
        Logger.debug(TAG, "onLostAudioFocus: " + isTransientLoss);
        // Focus is given up on both transient and permanent loss.
        abandonAudioFocus();
    }

    private boolean isPinPasscodeNotSet() {
        return !isPinPasscodeSet();
    }

    private boolean isPinPasscodeSet() {
        // With no connectManager, the PIN passcode counts as not set.
        if (connectManager != null) {
            ConnectState.ConnectMode mode = connectManager.getState();
            return (ConnectState.ConnectMode.PIN_PASSCODE == mode);
        }
        return false;
    }

    private void signOut(Object reason) {
        // The account-updated flag is set and local data cleared before the page is told, so the
        // page only sees "true" after cleanup.
        AccountChangeWatchService.setAccountUpdated(context, true);
        clearInfoOnSignout(reason);
        sendResult("setSignout", "true");
    }

    private void clearInfoOnSignout(Object reason) {
        Context ctx = WebviewActivity.this.context;
        unregisterGcm();

        // The registration is removed with the device name before the GCM preferences are cleared.
        GcmPreferences.removeRegistration(connectManager.getDeviceName(), ctx);
        GcmPreferences.clearPreferences(ctx);

        SettingsInitializer.INSTANCE.clear();

        if (accountListener != null) {
            accountListener.reset();
            accountListener.init();
        }
        resetSignInState();
        // A null reason, or any object that is not a SignOutReason, always clears user data. A
        // SignOutReason clears it only for ACCOUNT_REMOVED or INSTANCE_INVALIDATED.
        if (reason != null
                && reason instanceof AccountExtrasChecker.SessionInitializer.SignOutReason) {
            AccountExtrasChecker.SessionInitializer.SignOutReason resaon = (AccountExtrasChecker.SessionInitializer.SignOutReason) reason;
            Logger.debug(TAG, "clearInfoOnSignout:" + resaon);
            if (resaon == AccountExtrasChecker.SessionInitializer.SignOutReason.ACCOUNT_REMOVED
                    || resaon == AccountExtrasChecker.SessionInitializer.SignOutReason.INSTANCE_INVALIDATED) {
                new com.alvilia.psxandroid.provider.UserDataProvider(WebviewActivity.this.getContentResolver())
                        .clear((String) null);
            }
        } else {
            new com.alvilia.psxandroid.provider.UserDataProvider(WebviewActivity.this.getContentResolver())
                    .clear((String) null);
        }
    }

    private static Set<String> createPublishPermissionSet() {
        // The set is made unmodifiable so the shared static copy cannot change after class
        // initialisation.
        return Collections.unmodifiableSet(new HashSet<String>() {
            {
                add("ads_management");
                add("create_event");
                add("rsvp_event");
            }
        });
    }

    private static final Set<String> allowedUrls = createPublishPermissionSet();

    /**
     * Null is never a publish permission. Names starting with "publish" or "manage", or listed in
     * allowedUrls, are.
     */
    private boolean isPublishPermission(final String permission) {
        return permission != null && (permission.startsWith("publish")
                || permission.startsWith("manage") || allowedUrls.contains(permission));
    }

    private void initFacebookLogin(Context context) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        Logger.info(TAG, "LoginManager onSuccess:" + accessToken);
                        if (isActive()) {
                            // If publish permissions were asked for and the token lacks any of
                            // them, this starts a second login for those permissions instead of
                            // returning the token.
                            if (!publishPermissions.isEmpty()
                                    && !AppUtils.containsAllPermissions(publishPermissions,
                                    accessToken.getPermissions())) {
                                Logger.info(TAG, "requestNewPermissionsFacebook(publish permission)");
                                logInWithPermissions(publishPermissions);
                            } else if (accessToken != null) {
                                String token = accessToken.getToken();
                                sendResultWithValue("setResultForGetFBAccessToken",
                                        "RESULT_OK", token);
                            } else {
                                sendResultWithValue("setResultForGetFBAccessToken",
                                        "RESULT_FAILED", null);
                            }
                        }
                        loginPending = false;
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "Facebook onCancel");
                        if (isActive()) {
                            sendResultWithValue("setResultForGetFBAccessToken",
                                    "RESULT_CANCELED", null);
                        }
                        loginPending = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.error(TAG, "LoginManager onError:" + exception);
                        if (isActive()) {
                            sendResultWithValue("setResultForGetFBAccessToken",
                                    "RESULT_FAILED", null);
                        }
                        loginPending = false;
                    }

                    // Callbacks only reach the page while a login started by logInWithPermissions
                    // is pending and the activity is not finishing. Every outcome clears
                    // loginPending.
                    private boolean isActive() {
                        return !isFinishing() && loginPending;
                    }
                });
    }

    private void logInWithPermissions(List<String> permissions) {
        loginPending = true;

        // A single publish permission in the list makes the whole list go through
        // logInWithPublishPermissions.
        boolean isPublishPermissionExist = false;
        for (String s : permissions) {
            if (isPublishPermission(s)) {
                isPublishPermissionExist = true;
                break;
            }
        }
        try {
            if (isPublishPermissionExist) {
                Logger.info(TAG, "logInWithPublishPermissions");
                LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
            } else {
                Logger.info(TAG, "logInWithReadPermissions");
                LoginManager.getInstance().logInWithReadPermissions(this, permissions);
            }
        } catch (UnsupportedOperationException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
    }

    private Intent createPhotoCaptureIntent() {
        // The URI is kept in data so onActivityResult can commit or delete the file that the
        // camera app writes through EXTRA_OUTPUT.
        data.cameraImageUri = ImageFileHelper.createImageUri(context);

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, data.cameraImageUri);
        return intent;
    }

    private boolean startTakePicture() {
        try {
            // Request code 301 is handled in onActivityResult by returning the image to the page
            // as it is. startTakeEditPicture uses 302, which sends the image to the crop activity
            // first.
            startActivityForResult(createPhotoCaptureIntent(), 301);
            return true;
        } catch (ActivityNotFoundException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        } catch (Exception error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
        return false;
    }

    private boolean startTakeEditPicture() {
        try {
            startActivityForResult(createPhotoCaptureIntent(), 302);
            return true;
        } catch (ActivityNotFoundException error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        } catch (Exception error) {
            Logger.error(TAG, error.getClass() + ":" + error.getMessage());
        }
        return false;
    }

    private boolean startVoucherCodeInput() {
        // fadeShown is set before the launch, reset here on failure, and reset again when result
        // 308 arrives. startSignInCodeInput does the same with 309.
        this.fadeShown = true;
        try {
            // The screenshot is saved before the input activity is started.
            if (DeviceUtil.isScreenshotRequired(context)) {
                saveScreenshot();
            }
            Intent intent = new Intent(WebviewActivity.this, ActivityResolver.getVoucherCodeActivityClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 308);
            return true;
        } catch (Exception error) {
            this.fadeShown = false;
            Logger.error(TAG, "Error:" + error.getClass());
        }
        return false;
    }

    private boolean startSignInCodeInput() {
        this.fadeShown = true;
        try {
            if (DeviceUtil.isScreenshotRequired(context)) {
                saveScreenshot();
            }
            Intent intent = new Intent(WebviewActivity.this,
                    ActivityResolver.getSignInCodeActivityClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 309);

            return true;
        } catch (Exception error) {
            this.fadeShown = false;
            Logger.error(TAG, "Error:" + error.getClass());
        }
        return false;
    }

    private static String toHexErrorCode(final int errorCode) {
        // Formats as eight hex digits, zero-padded, in upper case, with Locale.ENGLISH so the
        // digits stay ASCII. Example: 255 gives "000000FF" and -1 gives "FFFFFFFF".
        return String.format(Locale.ENGLISH, "%08x", Integer.valueOf(errorCode))
                .toUpperCase(Locale.ENGLISH);
    }

    private String getErrorMessage(final int errorCode, final String serverMessage,
                                   final String details) {
        // errorCode is a string resource id, and it is also the key into ERROR_MESSAGES.
        String message = getResources().getString(errorCode);
        // A non-empty server message is appended after a blank line and tracked. Without one, the
        // mapped text is tracked only if ERROR_MESSAGES has an entry, and nothing is tracked
        // otherwise.
        if (serverMessage != null && !serverMessage.isEmpty()) {
            message += "\n\n" + serverMessage;
            Logger.warn(TAG, message);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("error.served", serverMessage);

            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, map);
        } else {
            final String error = ERROR_MESSAGES.get(errorCode);
            if (error != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("error.served", error);

                Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, map);
            }
        }
        return message;
    }

    /**
     * Backslashes must be doubled before quotes are escaped; in the other order the backslash
     * added before a quote would itself be doubled. Example: a'b\c becomes a\'b\\c. Double quotes
     * and line breaks are left as they are.
     */
    private String escapeForJs(String text) {
        final String ESCAPE = "\\";
        String escapedText = text.replace(ESCAPE, ESCAPE + ESCAPE);
        escapedText = escapedText.replace("'", ESCAPE + "'");
        return escapedText;
    }

    /**
     * Each overload passes null for the arguments it lacks. All of them lock on the activity
     * instance.
     */
    private synchronized void sendResult(String function, String result) {
        sendResultWithValue(function, result, null);
    }

    private synchronized void sendResultWithValue(final String function,
                                                  final String result, final String value) {
        sendResultWithExtras(function, result, value, null);
    }

    private synchronized void sendResultWithExtras(final String function,
                                                   final String result, final String value, final String name) {
        sendResultWithDetails(function, result, value, name, null);
    }

    private synchronized void sendResultWithDetails(final String function,
                                                    final String result, final String value, final String name, final String original) {
        insertStaticStorage(function, result, value, name, original, null);
    }
}
