package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.DeviceInfo;
import com.ralverio.companionutil.analytics.AnalyticsTracker;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.GroupImageResult;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.SettingsInitializer;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.gcm.GcmPreferences;
import com.alvilia.psxandroid.gcm.GcmRegistrationService;
import com.alvilia.psxandroid.loader.StorageCookie;
import com.alvilia.psxandroid.provider.AccountDataProvider;
import com.alvilia.psxandroid.storage.StorageCrypto;
import com.alvilia.psxandroid.storage.StorageFactory;
import com.alvilia.psxandroid.storage.StorageHandler;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.BackgroundTask;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public class WebviewActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener, AudioFocusListener{

    private final static String TAG = WebviewActivity.class.getSimpleName();
    private static RequestToken requestToken;
    private static final Set<String> allowedUrls;
    private ImageRequest pageHelper;
    private WebviewActivityData data;
    private MasterAccountPrefs accountListener;
    private CallbackManager callbackManager;
    private Twitter twitter;

    private Context context;
    private PrimaryTask primaryTask;
    private SecondaryTask secondaryTask;
    private RelativeLayout rootLayout;
    private RelativeLayout webLayout;
    private LaunchInfo launchInfo;
    private WebView webView;
    private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
    private StorageCookie cookieStore;
    private ConnectManager connectManager;
    private final ActivityHandler handler = new ActivityHandler(this);
    private final List<String> urlQueue = new ArrayList<>();
    private final List<String> scriptQueue = new ArrayList<>();

    private static class ImageTaskParams{
        public ImageTaskParams(Context _context,String _name,Uri _uri){
            this.context = _context;
            this.name = _name;
            this.uri = _uri;
        }
        public Context context;
        public String name;
        public Uri uri;
    }

    private static class SignInRequest {
        public boolean animated;
        public boolean active;
        public boolean finishAfter;

        /**
         * finishAfter defaults to false with this constructor.
         */
        public SignInRequest(boolean _animated, boolean _active) {
            this.animated = _animated;
            this.active = _active;
            this.finishAfter = false;
        }

        public SignInRequest(boolean _animated, boolean _active, boolean _finishAfter) {
            this.animated = _animated;
            this.active = _active;
            this.finishAfter = _finishAfter;
        }
    }

    private static class ResultData {
        String url;
        float progress;
        String title;
        String body;
        String type;
        JSONObject json;
        String topUrl = null;
    }

    private enum PlayState {
        STOP,
        PLAY
    }

    /**
     * Clears the one storage named by type and answers the page under callbackId. An unsupported
     * type or any exception gives RESULT_FAILED.
     */
    private void clearStaticStorage(final String type, final String callbackId) {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doClearStaticStorageTask", "doInBackground...(" + type + ", " + callbackId + ")");
                boolean result = false;
                try {
                    StorageHandler handler = StorageFactory.getStorage(context, type);
                    if (handler == null) {
                        Logger.error("doClearStaticStorageTask", "unsupported type:" + type);
                    } else {
                        handler.open();
                        handler.clear();
                        result = true;
                    }

                } catch (Exception e) {
                    Logger.error("doClearStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doClearStaticStorageTask", "onPostExecute...(" + type + ", " +callbackId + ") -> " + result);
                // No answer is sent once the task is cancelled or the activity is finishing.
                if (isCancelled()) {
                    Logger.debug("doClearStaticStorageTask", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doClearStaticStorageTask", "onPostExecute isFinishing end");
                    return;
                }
                if (result) {
                    sendResultWithValue("setResultForClearStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForClearStaticStorage", "RESULT_FAILED", callbackId);
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Clears every storage with no answer to the page. The first store that throws ends the loop,
     * and the stores after it are left as they were.
     */
    private void clearStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doClearStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;
                try {
                    for (StorageHandler handler : StorageFactory.getAllStorages(context)) {
                        handler.open();
                        handler.clear();
                    }
                } catch (Exception e) {
                    Logger.error("doClearStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // There is nothing to deliver, so these checks only log.
                Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doClearStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * With a null or empty key, no store is touched and the task still returns true.
     */
    private void deleteInvalidStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;
                try {
                    StorageCrypto crypto;
                    String key = getDatabaseEncryptKey();
                    if (key != null && !key.isEmpty()) {
                        crypto = new StorageCrypto(context, getDatabaseEncryptKey());
                        for (StorageHandler handler : StorageFactory.getAllStorages(context)) {
                            handler.open();
                            // Each store removes the entries that do not match the key derived
                            // from the current database key.
                            handler.deleteInvalid(crypto.getKey());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doDeleteInvalidStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doDeleteInvalidStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Same key rule as deleteInvalidStaticStorageNoAck. Each store refreshes its own expired
     * entries using the crypto object.
     */
    private void updateExpiredStaticStorageNoAck() {
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strParams) {
                Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "doInBackground...");
                boolean result = true;

                try {
                    StorageCrypto crypto;
                    String key = getDatabaseEncryptKey();
                    if (key != null && !key.isEmpty()) {
                        crypto = new StorageCrypto(context, getDatabaseEncryptKey());
                        for (StorageHandler handler : StorageFactory.getAllStorages(context)) {
                            handler.open();
                            handler.updateIfExpired(crypto);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("doUpdateIfExpiredStaticStorageTaskNoAck", e.getClass() + ":" + e.getMessage());
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute...");
                if (isCancelled()) {
                    Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute isCancelled end");
                    return;
                }
                if (isFinishing()) {
                    Logger.debug("doUpdateIfExpiredStaticStorageTaskNoAck", "onPostExecute isFinishing end");
                    return;
                }
            }
        }.executeOnExecutor(BackgroundTask.executor, "");
    }

    /**
     * Posts message 108 with a true payload to the activity handler.
     */
    public void onClickSendBis(View v){
        Logger.info(TAG,"onClickSendBis");
        Message m = handler.obtainMessage();
        m.what = 108;
        m.obj = true;
        handler.sendMessage(m);
    }

    @Override
    public void onSignInEvent(int eventId, int hostCode, Map<String, Object> data) {
        switch (eventId) {
            case 1:
                try {
                    if (this.data.signinStatus != 1) {
                        cookieStore = null;
                    }
                    Integer resultCode = (Integer) data.get("result");
                    Integer httpStatusCode = (Integer) data.get("statusCode");
                    Integer library_error_code = (Integer) data.get("errorCode");
                    String server = (String) data.get("serverType");
                    Boolean isSignOut = (Boolean) data.get("signout");
                    Boolean forceAuth = (Boolean) data.get("forceAuth");
                    Boolean preserveAppInfo = (Boolean) data.get("matchAccount");

                    // The payload values are unboxed here and below. A missing key throws inside
                    // the try, and the catch answers RESULT_CANCELED with both flags false.
                    if (forceAuth || isSignOut) {
                        this.data.needForthAuth = false;
                    }

                    if (resultCode == null) {
                        sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                        break;
                    }

                    switch (resultCode) {
                        case 1:
                        case 2:
                            boolean sameAccount;
                            // Result 1 counts as the master account and result 2 as another
                            // account. For example, result 2 while the stored flag is true gives
                            // needsAuthCheck(false), which is false, and then stores false.
                            if (resultCode.intValue() != 2) {
                                sameAccount = true;
                            } else {
                                sameAccount = false;
                            }
                            // This must be read before setMasterAccount. needsAuthCheck compares
                            // against the stored flag, so the order makes it reflect the account
                            // that was signed in before this event.
                            boolean needsAuthCheck = accountListener.needsAuthCheck(sameAccount);
                            accountListener.setMasterAccount(sameAccount);
                            sendSignInResult(isSignOut, forceAuth, "RESULT_OK");

                            // When the account does not match, the connection, the app state, the
                            // GCM preferences and the settings are all reset before message 109 is
                            // sent. The static storage is then wiped instead of repaired.
                            if (!preserveAppInfo) {
                                connectManager.disconnectAuto();
                                accountListener.init();
                                GcmPreferences.clear(context);
                                SettingsInitializer.INSTANCE.reset();
                            }
                            handler.sendMessage(handler.obtainMessage(109));

                            // For a matching account the cached data is kept. Only entries that
                            // fail under the current key are deleted, and expired ones are
                            // refreshed. The two tasks run on the shared executor and do not wait
                            // for each other.
                            if (preserveAppInfo) {
                                deleteInvalidStaticStorageNoAck();
                                updateExpiredStaticStorageNoAck();
                            } else {
                                clearStaticStorageNoAck();
                            }
                            new AccountDataProvider(getContentResolver()).update(DeviceInfo.getInstance().getAccountId());

                            // The restart comes last, after the result has been sent and all
                            // storage work has been queued.
                            if (needsAuthCheck) {
                                restartApp();
                            }
                            break;

                        case 3:
                            sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                            break;

                        // No result is sent. Sign-in is requested again, animated and active.
                        case 4:
                            requestSignIn(new SignInRequest(true, true));
                            break;

                        case 5:
                            clearInfoOnSignout(null);
                            connectManager.disconnectAuto();

                            sendSignInResult(isSignOut, forceAuth, "RESULT_CANCELED");
                            break;

                        // Network-level failures carry no HTTP status, so status "0" and library
                        // code "-1" are sent.
                        case 10:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_OFFLINE",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 11:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_TIMEOUT",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        // These failures pass on the server's HTTP status and library error code.
                        // A null value for either throws and is answered RESULT_CANCELED.
                        case 12:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_SERVICE_GONE",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 13:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_MAINTENANCE",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 14:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_SERVER",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 15:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED",
                                    httpStatusCode.toString(), library_error_code.toString(), server);
                            break;

                        case 100:
                            // The request code records whether the flow was a sign-out: 300 for
                            // sign-in, 301 for sign-out.
                            int requestCode;
                            if (!isSignOut) {
                                requestCode = 300;
                            } else {
                                requestCode = 301;
                            }
                            PermissionUtil.request(this, AnalyticsTracker.INSTANCE.createRequest(context), requestCode);
                            break;

                        case 16:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_NETWORK_DISCONNECTED",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 17:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_CANNOT_FIND_HOST",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        case 18:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_CANNOT_CONNECT_TO_HOST",
                                    Integer.toString(0), Integer.toString(-1), server);
                            break;

                        // Unknown result codes send the library error code in hex form through
                        // toHexErrorCode, not in decimal.
                        default:
                            sendSignInResultScript(isSignOut, forceAuth, "RESULT_FAILED_INTERNAL",
                                    httpStatusCode.toString(), toHexErrorCode(library_error_code), server);
                            break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                    sendSignInResult(false, false, "RESULT_CANCELED");
                }
                break;
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. The resolution dialog (request code
     * 9000) is shown only when isRetired is set and the activity is not finishing. Unresolvable
     * errors are only logged.
     */
    private boolean checkPlayServices(boolean isRetired) {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean success = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (isRetired && !isFinishing()) {
                    apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                }
                Logger.error(TAG, "This device is not supported now.(" + resultCode + ")");
            } else {
                Logger.error(TAG, "This device is not supported.(" + resultCode + ")");
            }
        } else {
            success = true;
        }
        return success;
    }

    private void registerGcm() {
        Intent intent = new Intent(this, GcmRegistrationService.class);
        intent.setAction("ACTION_REGISTER");
        startService(intent);
    }

    private void unregisterGcm(){
        Intent intent = new Intent(this, GcmRegistrationService.class);
        intent.setAction("ACTION_UNREGISTER");
        startService(intent);
    }

    private void registerNotificationReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvilia.psxandroid.NOTIFICATION_RECEIVE_ACTION");
        registerReceiver(pushReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets this run even if registration never happened or already ended.
     */
    private void unregisterNotificationReceiver(){
        try{
            unregisterReceiver(pushReceiver);
        }catch(IllegalArgumentException e){
            Logger.error(TAG,e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Keeps the master-account flag in default shared preferences. A missing key reads as true.
     */
    private static class MasterAccountPrefs {
        private final SharedPreferences prefs;
        private boolean isMasterAccount;

        public MasterAccountPrefs(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isMasterAccount = prefs.getBoolean("KEY_IS_MASTER_ACCOUNT", true);
            init();
        }

        @SuppressLint("CommitPrefEdits")
        private void setMasterAccount(boolean isMasterAccount) {
            if (this.isMasterAccount != isMasterAccount) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("KEY_IS_MASTER_ACCOUNT", isMasterAccount);
                editor.commit();
                this.isMasterAccount = isMasterAccount;
            }
        }

        @SuppressLint("CommitPrefEdits")
        public void reset() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("KEY_IS_MASTER_ACCOUNT");
            editor.commit();
            isMasterAccount = true;
            init();
        }

        public void logEvent(String category) {
            AppState.setCategory(category);
            Analytics.INSTANCE.setCategory(category);
        }

        public void init() {
            AppState.init();
        }

        public String getSessionId() {
            return AppState.getSessionId();
        }

        /**
         * True only when the caller passes true and the stored account is not the master account.
         */
        public boolean needsAuthCheck(boolean withSignout) {
            if (withSignout && !isMasterAccount){
                return true;
            }else{
                return false;
            }
        }

    };

    /**
     * Loads a group message image and answers the page through setResultForGetGroupMessageImage.
     */
    private class GroupImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Integer> {
        private final String tag = GroupImageLoaderCallbacks.class.getSimpleName();
        private com.alvilia.psxandroid.loader.GroupImageLoader imageLoader = null;
        private int requestId = 0;


        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            // The id from the loader arguments is kept so that a finished load can be matched
            // against the latest request.
            this.requestId = args.getInt("id");
            imageLoader = new com.alvilia.psxandroid.loader.GroupImageLoader(WebviewActivity.this, pageHelper);
            return imageLoader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer resultCode) {
            handleLoadResult(loader, resultCode);
        }

        public void handleLoadResult(Loader<Integer> loader, Integer resultCode) {
            Logger.debug(tag, "onLoadFinished:" + resultCode);
            // A result for an older request is dropped without a reply. The loader fields are left
            // untouched in that case.
            if (this.requestId != data.groupMessageRequestId) {
                Logger.warn(tag, "requestId is unmatch");
                return;
            }
            switch (resultCode) {
                case 0:
                    if (imageLoader != null) {
                        GroupImageResult result = imageLoader.getResult();
                        // Success is sent as "uri,id" in a single string. Without a loader
                        // instance, an empty string is sent.
                        sendResult("setResultForGetGroupMessageImage", result.uri + "," + result.id);
                    } else {
                        sendResult("setResultForGetGroupMessageImage", "");
                    }
                    break;
                case 4:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_EXPIRED_ACCESS_TOKEN");
                    break;
                case 3:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_RATE_LIMIT");
                    break;
                case 2:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED_NETWORK_DISCONNECTED");
                    break;
                default:
                    sendResult("setResultForGetGroupMessageImage", "RESULT_FAILED");
                    break;
            }
            // Both references are cleared after a reply, so the activity's loaderCallbacks field
            // no longer points at this instance.
            imageLoader = null;
            loaderCallbacks = null;
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
            Logger.debug(tag, "onLoaderReset");
        }
    }

}
