/*
 * Registers and unregisters this device's Firebase token with a push server, running as an
 * IntentService that picks the operation from the suffix of the intent action. Locally stored
 * token and online id values from GcmPreferences decide whether a server call is needed. They are
 * rewritten after a successful registration, and the online id is cleared after an unregister
 * attempt, so the next registration resends. The onCreate-time value in baseUrl and the account's
 * access token are passed to GcmPreferences.getBaseUrl to obtain the server URL for every call.
 */
package com.alvilia.psxandroid.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralverio.companionutil.DeviceIdProvider;
import com.ralverio.companionutil.AccountInfo;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import java.io.IOException;

/**
 * <p>
 * GcmRegistrationService
 * </p>
 * <p>
 * <strong>Description</strong> : GCM registration service
 * </p>
 * 
 */
public class GcmRegistrationService extends IntentService {

    private static final String TAG = GcmRegistrationService.class.getSimpleName();

    private Context context;
    private String baseUrl;

    /**
     * <p>
     * Constructor
     * </p>
     */
    public GcmRegistrationService() {
        super(TAG);
        // The service is its own Context, and this field is what every GcmPreferences and AppUtils
        // call receives.
        context = this;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        // The value from getDeviceId is kept and passed as the first argument to getBaseUrl in
        // both the register and unregister paths (read once the service has its context).
        baseUrl = new DeviceIdProvider().getDeviceId(context);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // TAG is a static final String constant, so every instance locks on the same object
            // and whole dispatches never overlap.
            synchronized (TAG) {

                String action;

                // check parameter
                if (intent == null) {
                    return;
                }
                action = intent.getAction();
                if (action == null) {
                    return;
                }
                Logger.debug(TAG, "onHandleIntent:" + action);

                // register GCM to Push Server
                if (action.endsWith("ACTION_REGISTER")) {
                    registerInBackground();
                }
                // register again only while the service is active
                else if (action.endsWith("ACTION_UPDATER")) {
                    if (AppUtils.isServiceActive(this)) {
                        registerInBackground();
                    } else {
                        Logger.warn(TAG, "service not active");
                    }
                }
                // unregister GCM to Push Server
                else if (action.endsWith("ACTION_UNREGISTER")) {
                    unregisterInBackground();
                }
            }
        } catch (Exception e) {
            // Any exception, including runtime ones, is only logged here, and the intent is not
            // retried.
            Logger.error(TAG, "Failed to complete " + e);
        }
    }

    /**
     * <p>
     * GCM regist and push server regist
     * </p>
     */
    private void registerInBackground() {
        Logger.info(TAG, "registerInBackground");

        FirebaseInstanceId instanceID;
        String registrationId;
        String nowOnlineId;
        String oldOnlineId;
        String oldRegId;
        String userSessionToken;
        boolean isSuccess = false;
        String msg = "";

        // if no registration id is stored, clear the stored online id
        if (GcmPreferences.getRegistrationId(context).isEmpty()) {
            GcmPreferences.setOnlineId(context, "");
        }
        // get device regist id
        instanceID = FirebaseInstanceId.getInstance();
        // A null or empty token is treated as failure, and nothing is sent or stored.
        registrationId = instanceID.getToken();
        Logger.debug(TAG, "registration ID= " + registrationId);
        if (registrationId == null || registrationId.isEmpty()) {
            msg += "GCM register failed.";
        } else {
            msg += "GCM register success";
            // get now online id and regist id
            userSessionToken = AccountInfo.getInstance().getAccessToken();
            oldOnlineId = GcmPreferences.getOnlineId(context);
            nowOnlineId = AccountInfo.getInstance().getOnlineId();
            // The server is contacted when either online id is null, the ids differ, the stored id
            // is empty, or the token changed or was never stored. For example, stored ("abc", T1)
            // and current ("abc", T2) re-registers, while ("abc", T1) twice skips to the
            // already-registered branch.
            oldRegId = GcmPreferences.getRegistrationId(context);
            // check already push server regist
            if (nowOnlineId == null || oldOnlineId == null || !nowOnlineId.equals(oldOnlineId)
                    || oldOnlineId.isEmpty() || !registrationId.equals(oldRegId)
                    || oldRegId.isEmpty()) {
                try {
                    // communicate push server
                    String serverUrl = GcmPreferences.getBaseUrl(baseUrl, userSessionToken, context);
                    // Without a server URL, no server call is made and the run is logged as a
                    // failure.
                    if (serverUrl != null) {
                        // if setting file old regist id is update exist
                        if (!registrationId.equals(oldRegId) && !oldRegId.isEmpty()) {
                            // The old token is withdrawn first only when one was stored and
                            // differs from the new one. The result only changes the log text, and
                            // registration continues either way.
                            Logger.info(TAG, "regId is update:" + oldRegId);
                            // unregister push server
                            if (GcmPreferences.unregisterPushServer(serverUrl,
                                    oldRegId,
                                    nowOnlineId,
                                    userSessionToken)) {
                                msg += ":push server unregister success";
                            } else {
                                msg += ":push server unregister failed";
                            }
                        }
                        // register push server
                        isSuccess = GcmPreferences.registerPushServer(
                                serverUrl,
                                registrationId,
                                nowOnlineId,
                                userSessionToken,
                                AppUtils.getAppVersion(context),
                                AppUtils.getOsVersion(),
                                AppUtils.getHashKey(context));
                        if (isSuccess) {

                            msg += ":push server register success, onlineId=" + nowOnlineId
                                    + ",registration ID="
                                    + registrationId;
                            // update setting file
                            GcmPreferences.setOnlineId(context, nowOnlineId);
                            // Preferences are written only on success, so a failed attempt keeps
                            // the old values and the next run compares against them again.
                            GcmPreferences.setRegistrationId(context, registrationId);
                        } else {
                            msg += ":push server register failed, onlineId=" + nowOnlineId
                                    + ",registration ID="
                                    + registrationId;
                        }
                        // The update call runs only after a successful register, and its result
                        // never changes isSuccess.
                        if (isSuccess) {
                            // update push service
                            if (GcmPreferences.updatePushServer(serverUrl, nowOnlineId, userSessionToken)) {
                                msg += ":update success";
                            } else {
                                msg += ":update failed ";
                            }
                        }
                    } else {
                        isSuccess = false;
                        msg += ":getBaseUrl Error ";
                    }
                } catch (IOException e) {
                    // An IOException leaves isSuccess false, so the summary below is logged as a
                    // warning.
                    msg += ":getBaseUrl Error " + e.getClass().getName();
                }
            } else {
                // No server call is made, but the run still counts as success.
                isSuccess = true;
                msg += ":already push server registered, onlineId=" + nowOnlineId
                        + ",registration ID="
                        + registrationId;
            }
        }
        // The accumulated message is logged once, at info level on success and warn level
        // otherwise.
        if (isSuccess) {
            Logger.info(TAG, msg);
        } else {
            Logger.warn(TAG, msg);
        }
    }

    /**
     * <p>
     * GCM unregist and push server unregist
     * </p>
     */
    private void unregisterInBackground() {
        Logger.info(TAG, "unregisterInBackground");

        String msg = "";
        String nowOnlineId;
        String nowRegId;
        String userSessionToken;

        // Check registered push server id
        nowRegId = GcmPreferences.getRegistrationId(context);
        nowOnlineId = GcmPreferences.getOnlineId(context);
        // An empty stored token or online id means nothing is registered, so no server call is
        // made.
        if (nowRegId.isEmpty()) {
            msg += "GCM already push server unregistered(regid is empty)";
        } else {
            if (nowOnlineId.isEmpty()) {
                msg += "GCM already push server unregistered(online id is empty)";
            } else {
                userSessionToken = AccountInfo.getInstance().getAccessToken();
                // The finally block clears the stored online id whether the server call succeeded,
                // failed, or threw, while the stored token is kept. A later registration therefore
                // always contacts the server again.
                try {
                    // get push server base url
                    String serverUrl = GcmPreferences.getBaseUrl(baseUrl, userSessionToken, context);
                    // communicate push server
                    if (GcmPreferences.unregisterPushServer(serverUrl,
                            nowRegId,
                            nowOnlineId,
                            userSessionToken)) {
                        msg += "GCM push server unregister success";
                    } else {
                        msg += "GCM push server unregister failed";
                    }
                } catch (IOException e) {
                    msg += "GCM getBaseUrl Error " + e.getClass().getName();
                } finally {
                    // clear stored online id
                    GcmPreferences.setOnlineId(context, "");
                }
            }
        }
        // The outcome is always logged at info level, even for failures.
        Logger.info(TAG, msg);
    }
}
