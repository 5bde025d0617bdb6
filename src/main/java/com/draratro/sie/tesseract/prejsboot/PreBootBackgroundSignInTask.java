/*
 * Runs a one-time background sign-in for one environment on a worker thread and returns the
 * authenticator's result Bundle. call() first loads the OAuth client settings from SecureResource
 * as JSON, then builds an Authenticator, logs its delegate into the same environment, starts
 * signIn with those settings and blocks for the result. Any failure, from missing or malformed
 * settings to capability, permission or sign-in errors, leaves call() as an exception, which a
 * Future wraps in ExecutionException.
 */
package com.draratro.sie.tesseract.prejsboot;

import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.draratro.sie.tesseract.ls.client.SsoClientContextHolder;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;
import com.draratro.sie.tesseract.secure.SecureResource;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;

import auth.ui.Authenticator;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;

import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import sso.SsoCallbackWrapper;
import sso.SsoManager;

/**
 * Background sign-in for the PreBoot feature
 */
public class PreBootBackgroundSignInTask implements Callable<Bundle> {

    private Context mAppContext;

    /**
     * Environment name used both to pick the stored client settings and as the delegate's login
     * environment.
     */
    private String mNpEnv;

    public PreBootBackgroundSignInTask(Context appContext, String npEnv) {
        mAppContext = appContext;
        mNpEnv = npEnv;
    }

    @Override
    public Bundle call() throws Exception {
        AuthServiceClientInfo clientInfo = initAuthServiceClientInfo();
        Authenticator ssoClientManager = prepareSsoClientForOneShotUse();

        // Passes the five client settings in their positions; the remaining arguments get false or
        // null.
        AccountManagerFuture<Bundle> async = ssoClientManager.signIn(
                false, null,
                clientInfo.getClientId(), clientInfo.getClientSecret(), clientInfo.getScope(),
                clientInfo.getRedirectUriString(), clientInfo.getServiceEntity(), null, null, null);

        try {
            // getResult blocks this worker thread until sign-in ends; the finally block disposes
            // the authenticator whether it returns or throws.
            return async.getResult();
        } finally {
            ssoClientManager.dispose();
        }
    }

    /**
     * Reads the secret "client_info." plus the environment, e.g. "client_info.np" for "np". All
     * five fields are required, since getString throws JSONException when one is missing, and a
     * string that is not valid JSON fails in the constructor.
     */
    private AuthServiceClientInfo initAuthServiceClientInfo()
            throws GeneralSecurityException, JSONException {

        SecureResource secureResource = SecureResource.getInstance();
        String clientInfoJson = secureResource.get("client_info." + mNpEnv);
        JSONObject json = new JSONObject(clientInfoJson);

        AuthServiceClientInfo clientInfo = new AuthServiceClientInfo();
        clientInfo.setClientId(json.getString("client_id"));
        clientInfo.setClientSecret(json.getString("client_secret"));
        clientInfo.setRedirectUri(json.getString("redirect_uri"));
        clientInfo.setScope(json.getString("scope"));
        clientInfo.setServiceEntity(json.getString("service_entity"));

        return clientInfo;
    }

    /**
     * Builds a fresh Authenticator around a new SSO delegate on every call, meant only for the one
     * sign-in that call() performs and then disposes.
     */
    private Authenticator prepareSsoClientForOneShotUse()
            throws InsufficientCapabilityException, NoDelegateException, PermissionException {
        LandspeederClientContext clientContext = SsoClientContextHolder.getContext();
        Authenticator ssoClientManager = new Authenticator(new SsoManager().createSsoDelegate(mAppContext,
                new SsoCallbackWrapper(null, null), clientContext.createSsoSpecList()));

        // Use the requested NP environment.
        ssoClientManager.getDelegate().login(mNpEnv);

        return ssoClientManager;
    }

    /**
     * Adds a service entity field so one object carries all five values that call() hands to
     * signIn.
     */
    private class AuthServiceClientInfo extends OAuthClientInfo {
        private String mServiceEntity;

        public String getServiceEntity() {
            return mServiceEntity;
        }

        public void setServiceEntity(String mServiceEntity) {
            this.mServiceEntity = mServiceEntity;
        }
    }
}
