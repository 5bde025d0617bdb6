/*
 * Sends numbered operation requests to the SSO service through one SsoServiceSession opened from
 * the given intent. Every request method except launchAuthIntent builds its Bundle through
 * addOperationParams and returns the session's reply Bundle. SsoAccountTask reaches the session
 * through getClient so it can close it when a task ends.
 */
package app.sso2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import errors.AuthException;

import com.draratro.snei.np.android.sso.client.internal.session.SsoServiceSession;

/**
 * Wraps one SsoServiceSession. Each operation call copies params, adds its operation number
 * and this app's package name, and invokes the session.
 */
public class SsoServiceClient {

    private final SsoServiceSession client;
    private final String packageName;

    public SsoServiceClient(Context context, Intent accountServiceIntent) {
        this.client = new SsoServiceSession(context, accountServiceIntent);
        // The package name is read once here and sent with every invoke request.
        this.packageName = context.getPackageName();
    }

    private Bundle addOperationParams(int operation, Bundle params) {
        // Copying into a new Bundle leaves the caller's params without the two added keys; any
        // existing value under either key is overwritten in the copy.
        Bundle p = new Bundle(params);
        p.putInt("kxl", operation);
        p.putString("androidPackageName", this.packageName);
        return p;
    }

    /**
     * Starts the service activity directly; no operation number or package name is added.
     */
    public Bundle launchAuthIntent(Activity activity, Intent startServiceIntent) throws AuthException {
        return client.startServiceActivity(activity, startServiceIntent);
    }

    public Bundle fetchToken(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(4, params));
    }

    /**
     * Package-private, so only classes in app.sso2, such as SsoAccountTask closing the session
     * after a task, reach the raw session.
     */
    SsoServiceSession getClient() {
        return client;
    }

    public Bundle requestStoredToken(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(7, params));
    }

    public Bundle requestDeleteToken(Bundle params) throws AuthException {
        return client.invoke(
                addOperationParams(8, params));
    }

    public Bundle requestConsent(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(3, params));
    }

    public Bundle requestSession(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(1, params));
    }

    public Bundle requestSignIn(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(6,  params));
    }

    public Bundle requestUpdate(Bundle params) throws AuthException {
        return client.invoke(
                addOperationParams(9, params));
    }

    public Bundle requestNpssoExpiry(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(
                10, params));
    }


    public Bundle setStoredToken(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(
                11, params));
    }

    public Bundle requestSignOut(Bundle params) throws AuthException {
        return client.invoke(addOperationParams(
                5, params));
    }
}
