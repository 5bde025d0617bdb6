/*
 * Robolectric tests for the account and single sign-on code as JavaScript and other apps reach it.
 * The tests cover a native-auth call answered asynchronously, and account broadcasts from other
 * apps that change the stored SSO state. They cover how result bundles become sign-in maps or JSON
 * error messages, and how the SSO service app is found from its package meta-data and rejected
 * when the protocol version differs. They also check that an error bundle ends a delegate task
 * with SsoServerException, that a delegate refuses a bad sign-in before binding, and that a stored
 * refresh token is keyed to the session it was saved for.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.events.ServiceException;
import app.result2.AuthTokenResult;
import app.result2.ErrorResult;

import com.draratro.sie.mps.rn.account.ls.client.AccountEventStore;
import com.draratro.sie.mps.rn.account.ls.module.AuthResults;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import auth.ui.AuthenticatorException2;
import auth.ui.InstallStatus;

import sso.info.SsoInfoProvider;

import api.SsoClient;
import app.future.AccountManagerFutureTask;
import auth.ui.AccountType;
import server.SsoServerException;
import session.AccountSession;
import state.AccountState;
import task.TaskRunner;
import app.sso.SsoInitializer;
import app.sso2.SsoServiceAuthenticator;
import sso.SsoDelegate;
import sso.SsoDelegateInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The account modules' jobs, called through SessionReactPackage as JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AccountModulesTest {

    @Test
    public void nativeAuthWithoutASignInRejectsNotInvoked() throws Exception {
        // The JsSide gathers answers sent back to JavaScript in out. Calls name a module and a
        // method and pass the arguments as a JSON array string.
        JsSide js = new JsSide(RuntimeEnvironment.getApplication(), null);
        js.call("NativeAuth", "getSignInResultNative", "[100]");
        // The rejection arrives on another thread, so the test polls up to 40 times 50 ms (about 2
        // s) and stops as soon as an answer is recorded.
        for (int i = 0; i < 40 && js.out.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // With no sign-in future to wait on, the module rejects the call with an error code and a
        // message instead of waiting.
        assertEquals(List.of("REJECT [NATIVE_AUTH_NOT_INVOKED, No future, maybe sign-in task has not been invoked.]"), js.out);
    }

    @Test
    public void accountBroadcastsOfOtherAppsInvalidateTheSsoState() {
        Application app = RuntimeEnvironment.getApplication();
        AccountEventStore store = AccountEventStore.getInstance();
        // Each broadcast action is this prefix plus ADDED, REMOVED or CHANGED.
        String actions = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_";
        int[] states = new int[3];
        String[] events = {"ADDED", "REMOVED", "CHANGED"};
        // The first two broadcasts come from a uid one above this app's uid, so they count as
        // another app's. The third carries this app's own uid.
        int[] callers = {app.getApplicationInfo().uid + 1, app.getApplicationInfo().uid + 1, app.getApplicationInfo().uid};
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(actions + events[i]).putExtra("callerUid", callers[i]));
            // Runs the main looper so the registered receiver handles the broadcast before the
            // state is read.
            ShadowLooper.idleMainLooper();
            states[i] = store.getSsoState(app);
        }
        // Added by another app: 1; removed by another app: 2; changed by this app: valid again.
        assertArrayEquals(new int[]{1, 2, 0}, states);
    }

    @Test
    public void resultBundlesCarryTheKeysTheAccountModuleReads() throws Exception {
        AuthTokenResult token = new AuthTokenResult();
        token.setCode(0);
        token.setAuthToken("t1");
        // signInMap reads the token out of the result bundle and exposes it under access_token.
        assertEquals("t1", AuthResults.signInMap(token.toBundle()).getString("access_token"));

        ErrorResult error = new ErrorResult();
        error.setCode(-2146369535);
        error.setHttpCode(400);
        // The error bundle becomes a ServiceException whose message is a JSON object. The code
        // appears as reason_code and the HTTP status as versa_http_status_code.
        ServiceException e = AuthResults.buildErrorResult(error.toBundle());
        JSONObject info = new JSONObject(e.getMessage());
        assertEquals(-2146369535, info.getInt("reason_code"));
        assertEquals(400, info.getInt("versa_http_status_code"));

        Bundle versa = error.toBundle();
        // The same error bundle with two more entries also yields versa_error and versa_error_code
        // in the JSON message.
        versa.putString("RhP", "invalid_grant");
        versa.putInt("Lqz", 4167);
        info = new JSONObject(AuthResults.buildErrorResult(versa).getMessage());
        assertEquals("invalid_grant", info.getString("versa_error"));
        assertEquals(4167, info.getInt("versa_error_code"));
    }

    @Test
    public void ssoServiceAppIsFoundByItsVersionMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This app offers the SSO service itself (its manifest's version meta-data).
        SsoInfoProvider.SsoInfo own = SsoInfoProvider.getServiceInfo(app);
        // Status, capability version and package name are compared as one list, so a mismatch
        // shows all three.
        assertEquals(List.of(InstallStatus.INSTALLED_AVAILABLE, 7, app.getPackageName()), List.of(own.status, own.capabilityVersion, own.packageName));
        // With the app's own package removed, no installed package offers the service, and
        // getServiceInfo returns null rather than throwing.
        shadowOf(app.getPackageManager()).deletePackage(app.getPackageName());
        assertEquals(null, SsoInfoProvider.getServiceInfo(app));
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.ssoservice";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.metaData = new Bundle();
        pkg.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.version.protocol", 2);
        pkg.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.version.capability", 7);
        // An installed package with protocol version 2 and capability version 7 in its application
        // meta-data is accepted as the service app.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        SsoInfoProvider.SsoInfo info = SsoInfoProvider.getServiceInfo(app);
        assertEquals(List.of(InstallStatus.INSTALLED_AVAILABLE, 7, "com.example.ssoservice"), List.of(info.status, info.capabilityVersion, info.packageName));
        // Rule: another protocol version is a malformed SSO service app.
        pkg.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.version.protocol", 1);
        // Installing the same package again replaces its meta-data, so the lookup now sees
        // protocol version 1.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        try {
            SsoInfoProvider.getServiceInfo(app);
            // The AssertionError is not an AuthenticatorException2, so the catch does not swallow
            // it and the test fails if the lookup succeeds.
            throw new AssertionError("accepted");
        } catch (AuthenticatorException2 e) {
            assertEquals(AuthenticatorException2.ErrorType.MalformedAuthenticator, e.getErrorType());
        }
    }

    @Test
    public void anSsoServiceErrorResultEndsTheDelegateTaskWithItsReason() throws Exception {
        ErrorResult error = new ErrorResult();
        error.setCode(-2147287020);
        final Bundle result = error.toBundle();
        // A session already signed in, so the task runs with a signed-in state.
        AccountSession session = new AccountSession(AccountState.SignedIn, null);
        try {
            // validate does nothing, so the task goes straight to doInBackground. verifyResponse
            // throws on the error bundle, and processError rethrows, so getResult surfaces the
            // exception instead of a result.
            new TaskRunner(session).submit(new AccountManagerFutureTask<Bundle>(null, null) {
                protected void validate(AccountSession s) {
                }
                protected Bundle doInBackground(AccountSession s) throws Exception {
                    verifyResponse(result);
                    return result;
                }
                protected Bundle processResult(AccountSession s, Bundle r) {
                    return r;
                }
                protected Bundle processError(AccountSession s, Exception e) throws Exception {
                    throw e;
                }
            }).getResult();
            throw new AssertionError("accepted");
        } catch (SsoServerException e) {
            // The error code from the bundle comes back unchanged in the exception's extras.
            assertEquals(-2147287020, e.getExtras().getInt("9qz"));
        }
    }

    @Test
    public void theInstalledSsoServiceGetsTheDelegateWhichChecksASignInsArguments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the SSO initializer before the service authenticator is built in this test.
        SsoInitializer.init();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.ssoservice";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        pkg.applicationInfo.metaData = new Bundle();
        pkg.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.version.protocol", 2);
        pkg.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.version.capability", 7);
        // The package is installed enabled, with protocol version 2 and capability version 7, and
        // isAvailable then returns true.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        SsoDelegateInfo info = new SsoServiceAuthenticator(app, new auth.ui.AccountInfo(AccountType.SSO_SERVICE));
        assertEquals(true, info.isAvailable(app));
        SsoDelegate delegate = info.createDelegate(app, List.of(info), 0, null);
        // The delegate reports 7, the capability version in the installed package's meta-data.
        assertEquals(Integer.valueOf(7), delegate.getAccountId());
        // Rule: a sign-in without its client secret flag is refused before the service is bound.
        try {
            // The refusal comes out of getResult as an android.accounts.AuthenticatorException
            // whose cause is an IllegalArgumentException.
            delegate.getAuthTokenByFeatures(false, null, "cid", "https://localhost/cb", "openid", "cc", "", null, null, null).getResult();
            throw new AssertionError("accepted");
        } catch (android.accounts.AuthenticatorException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }

    @Test
    public void theStoredRefreshTokenIsOnlyForTheSessionItWasSavedFor() {
        SsoClient client = new SsoClient(RuntimeEnvironment.getApplication(), AccountType.SSO_SERVICE);
        // The arguments are saved as one session: account, access token, client id, scope, a "0"
        // value and the refresh token r1.
        client.saveSession("acct", "t1", "cid", "psn:s2s", "0", "r1");
        // Looking up with exactly the saved values gives the refresh token r1, and getStoredToken
        // gives the access token t1.
        assertEquals(List.of("r1", "t1"), List.of(client.findToken("acct", "t1", "cid", "psn:s2s", "0"), client.getStoredToken("acct")));
        // Changing only the client id finds nothing, so the refresh token is tied to every value
        // it was saved with.
        assertEquals(null, client.findToken("acct", "t1", "other", "psn:s2s", "0"));
        // After switching to "np", the account's stored token is gone.
        client.switchDrm("np");
        assertEquals(null, client.getStoredToken("acct"));
    }
}
