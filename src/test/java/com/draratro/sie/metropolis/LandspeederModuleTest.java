/*
 * Drives the sign-in side of the app and checks what each path returns. The account module is
 * called through JsSide with a JSON argument array, and its answers are read back as "RESOLVE
 * [...]" or "REJECT [...]" strings from js.out. Delegates built by SsoManager sign in against a
 * local HTTPS SignInServer. Those tests swap the process-wide default SSL socket factory for one
 * that trusts the server's certificate, and restore it in finally. The redirect and token rules
 * are checked directly: the Readers subclasses exist only to reach the delegates' protected static
 * parsers.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import account.webview.WebViewAccountManager;
import app.sso.SessionManager;
import auth.oauth.AuthRequestOption;
import auth.oauth.AuthUrls;
import auth.oauth.TokenRequestInfo;
import auth.protocol.TokenResponse;
import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.AuthRedirectActivity;
import auth.ui.BrowserActivity;
import auth.ui.BrowserFallbackActivity;
import auth.ui.NoDelegateException;
import errors.ErrorResponseException;
import errors.RedirectException;
import jalvenix.WebAccountManager;
import sso.SsoCallbackWrapper;
import sso.SsoDelegate;
import sso.SsoManager;
import web.WebCookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import signinserver.SignInServer;

/**
 * The account module (Landspeeder) as JavaScript calls it, the sign-in delegates SsoManager makes
 * and the rules of their sign-in results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class LandspeederModuleTest {

    /** The app's own in-app web view screen, as an app using that delegate declares it. */
    public static class RedirectScreen extends AuthRedirectActivity {
    }

    @Test
    public void appsOwnRedirectScreenLoadsThePageAndFinishesOnTheRedirect() {
        // The test's two assertions show the roles of the extras: the screen loads the URL in GnH,
        // and it treats a URL that starts with the jYf value as the redirect.
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), RedirectScreen.class)
                .putExtra("GnH", "https://auth.example/oauth/authorize?client_id=c1").putExtra("jYf", "com.example.app://redirect");
        // setup() runs create, start and resume, so the web view is attached and has already been
        // asked to load the page before the checks.
        Activity screen = Robolectric.buildActivity(RedirectScreen.class, intent).setup().get();
        // Takes the first child of the content frame as the web view; the cast fails if the screen
        // puts any other view there.
        android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://auth.example/oauth/authorize?client_id=c1", shadowOf(view).getLastLoadedUrl());
        // Returning true means the web view does not load the redirect itself; the screen handles
        // it instead and finishes, as the next assertion shows.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "com.example.app://redirect?code=x"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInThroughTheAppsOwnSsoServiceIsRefusedByItsCallerCheck() throws Exception {
        JsSide js = new JsSide(RuntimeEnvironment.getApplication(), null);
        js.call("Landspeeder", "signIn", "[\"cid-1\",\"secret\",\"openid\",\"app://redirect\",\"p1\",null,null,false,true]");
        // The bind and the service's reply arrive asynchronously, so this polls up to 200 times at
        // 25 ms (about 5 seconds), idling the main looper each time so posted callbacks can run.
        for (int i = 0; i < 200 && js.out.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // This app's signing certificate is not on the service's allow list: unknown caller.
        assertTrue(js.out.toString(), js.out.get(0).startsWith("REJECT [SSO_SERVICE_PR_C_BIND_FAILED"));
        // The reason code is compared exactly as the service reports it, embedded in the
        // rejection's JSON text.
        assertTrue(js.out.get(0), js.out.get(0).contains("\"reason_code\": -2146369535"));
    }

    @Test
    public void anotherAppsAccountBroadcastReachesJavaScriptThroughValidateSsoState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A callerUid one above this app's own uid makes the broadcast look as if it came from
        // another app.
        app.sendBroadcast(new android.content.Intent("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")
                .putExtra("callerUid", app.getApplicationInfo().uid + 1));
        // Delivers the queued broadcast to registered receivers before the module is asked for its
        // state.
        ShadowLooper.idleMainLooper();
        JsSide js = new JsSide(app, null);
        js.call("Landspeeder", "validateSsoState", "[]");
        // JsSide prints numbers as doubles, so the state 2 shows as 2.0.
        assertEquals("RESOLVE [{sso_validation_state=2.0}]", js.out.get(0));
    }

    @Test
    public void inAppWebViewDelegateSignsInWithTheSessionCookieThenByRefreshTokenAndSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> log = new ArrayList<>();
        // Each request line the server handles goes into log; the log is the failure message and
        // is searched for the refresh grant and the sign-out call.
        SignInServer server = new SignInServer(log::add);
        // Port 0 lets the server pick a free port; the returned value is the base address used in
        // every URL below.
        String address = server.start(0);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection's default factory is shared by the whole process, so it must be put
        // back in finally or later tests would keep trusting only this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory());
        try {
            SsoCallbackWrapper callback = new SsoCallbackWrapper(SessionManager.getSession(), new Handler(Looper.getMainLooper()));
            List<AccountInfo> inApp = List.of(new AccountInfo(AccountType.INAPP_WEBVIEW));
            // Without its screen in the manifest the delegate is not available.
            try {
                // No activity is registered for RedirectScreen yet, so the manager must refuse to
                // build the in-app delegate.
                new SsoManager().createSsoDelegate(app, callback, inApp);
                fail();
            } catch (NoDelegateException expected) {
            }
            ActivityInfo screen = new ActivityInfo();
            screen.name = RedirectScreen.class.getName();
            screen.packageName = app.getPackageName();
            // Registers RedirectScreen with the shadow package manager as if the manifest declared
            // it; only after this does the same call succeed.
            shadowOf(app.getPackageManager()).addOrUpdateActivity(screen);
            SsoDelegate delegate = new SsoManager().createSsoDelegate(app, callback, inApp);
            assertTrue(delegate instanceof WebViewAccountManager);
            assertTrue(delegate.login(address));

            // The user signed in on the server's page: its session cookie is in the web view's jar.
            HttpsURLConnection c = (HttpsURLConnection) new java.net.URL(address + "/login?user=alice&return=/").openConnection();
            // Redirects are turned off so the headers read are those of the login response that
            // sets the cookie, not of the page it redirects to.
            c.setInstanceFollowRedirects(false);
            // findFirst().get() throws if the server set no npsso cookie, which fails the test at
            // this point.
            String npsso = c.getHeaderFields().get("Set-Cookie").stream().filter(h -> h.startsWith("npsso=")).findFirst().get();
            // Stores the cookie under the authorize URL, so the delegate's authorize request
            // carries the signed-in session.
            new WebCookieManager(app).setCookieString(address + "/oauth/authorize", npsso);

            // No activity is passed, so the sign-in must complete from the cookie alone; getResult
            // waits at most 10 seconds.
            Bundle first = delegate.getAuthTokenByFeatures(false, null, "client-1", "secret-1", "openid", "com.example.app://redirect", "entity", null, null, null).getResult(10, TimeUnit.SECONDS);
            assertTrue(String.join("\n", log), first.getBoolean("booleanResult"));
            // The server confirmed the access token and named its user (the account); it expires in an hour.
            assertEquals(first.getString("authtoken"), first.getString("pl1"));
            assertEquals("alice", first.getString("authAccount"));
            // SRQ is an expiry time in epoch milliseconds: with now = 1,000,000 ms it must lie
            // within 5,000 ms of 3,601,000 ms, one hour on.
            assertTrue(Math.abs(first.getLong("SRQ") - System.currentTimeMillis() - 3600_000L) < 5000);
            // The second sign-in takes the stored refresh token (a new access token).
            Bundle second = delegate.getAuthTokenByFeatures(false, null, "client-1", "secret-1", "openid", "com.example.app://redirect", "entity", null, null, null).getResult(10, TimeUnit.SECONDS);
            assertFalse(second.getString("authtoken").equals(first.getString("authtoken")));
            // The second token must have come from a refresh_token grant, not a second authorize.
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("grant_type=refresh_token")));
            assertEquals(first.getString("authAccount"), second.getString("authAccount"));

            // The interactive call made here must end in a sign-out request to the server, as the
            // log check shows.
            Bundle out = delegate.getAuthTokenInteractive(false, null, "client-1", "com.example.app://redirect", null, null).getResult(10, TimeUnit.SECONDS);
            assertTrue(out.getBoolean("booleanResult"));
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("/oauth/signout")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.shutdown();
        }
    }

    @Test
    public void webBrowserDelegateSignsInThroughTheBrowsersRedirect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server's log lines are discarded in this test.
        SignInServer server = new SignInServer(line -> { });
        String address = server.start(0);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory());
        try {
            // Registers both browser screens with the package manager before the delegate is
            // requested.
            for (Class<?> screen : new Class<?>[]{BrowserActivity.class, BrowserFallbackActivity.class}) {
                ActivityInfo info = new ActivityInfo();
                info.name = screen.getName();
                info.packageName = app.getPackageName();
                shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            }
            SsoDelegate delegate = new SsoManager().createSsoDelegate(app, new SsoCallbackWrapper(SessionManager.getSession(),
                    new Handler(Looper.getMainLooper())), List.of(new AccountInfo(AccountType.WEB_BROWSER)));
            assertTrue(delegate instanceof WebAccountManager);
            delegate.login(address);
            // A real caller activity is needed because the delegate starts the browser screen from
            // it.
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            android.accounts.AccountManagerFuture<Bundle> future = delegate.getAuthTokenByFeatures(false, caller, "client-1", "secret-1", "openid", "com.example.app://redirect", "entity", null, null, null);
            android.content.Intent started = null;
            // The start happens asynchronously, so this polls up to 200 times at 25 ms for the
            // intent to appear.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(25);
                started = shadowOf(caller).getNextStartedActivity();
            }
            // The browser screen opens the authorize page in the browser.
            ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, started).setup();
            // The browser screen starts a view intent whose data is the authorize page; that URL
            // is fetched below in the browser's place.
            String page = shadowOf(browser.get()).getNextStartedActivity().getDataString();
            // The browser, signed in on the server (its session cookie), follows the page to the app's redirect.
            HttpsURLConnection login = (HttpsURLConnection) new java.net.URL(address + "/login?user=bob&return=/").openConnection();
            login.setInstanceFollowRedirects(false);
            String npsso = login.getHeaderFields().get("Set-Cookie").stream().filter(h -> h.startsWith("npsso=")).findFirst().get();
            HttpsURLConnection authorize = (HttpsURLConnection) new java.net.URL(page).openConnection();
            authorize.setInstanceFollowRedirects(false);
            // Sends only the cookie's name=value part; the substring stops at the first ';' and so
            // drops attributes such as Path.
            authorize.setRequestProperty("Cookie", npsso.substring(0, npsso.indexOf(';')));
            // With redirects off, Location holds the app's redirect carrying the authorization
            // code.
            String redirect = authorize.getHeaderField("Location");
            // The fallback screen receives the redirect as a view intent, the way the browser
            // would deliver it; create() is enough for it to forward the redirect.
            BrowserFallbackActivity fallback = Robolectric.buildActivity(BrowserFallbackActivity.class,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(redirect))).create().get();
            // The intent the fallback started is handed to the already running browser screen as a
            // new intent, which completes the pending sign-in.
            browser.newIntent(shadowOf(fallback).getNextStartedActivity());
            // Runs the callbacks posted to the main looper so the future gets its result.
            ShadowLooper.idleMainLooper();
            Bundle result = future.getResult(10, TimeUnit.SECONDS);
            assertTrue(result.getBoolean("booleanResult"));
            assertEquals("bob", result.getString("authAccount"));
            assertEquals(result.getString("authtoken"), result.getString("pl1"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.shutdown();
        }
    }

    /** Reaches the delegates' redirect readers, which subclasses use. */
    abstract static class Readers extends WebAccountManager {
        Readers() {
            // The class is abstract and never built; this constructor only satisfies the
            // superclass's four-argument constructor.
            super(null, null, 0, null);
        }

        static String browserCode(String redirect, String cid) throws Exception {
            AuthRequestOption params = new AuthRequestOption();
            // The second argument goes to setRedirectUri; the test below shows it is matched
            // against the redirect's cid parameter, and that the check is skipped when it is null.
            params.setRedirectUri(cid);
            Bundle data = new Bundle();
            data.putString("MPc", redirect);
            // A null redirect passes a null Bundle, which the parser treats as a cancelled
            // sign-in.
            return parseAuthCode(redirect == null ? null : data, params);
        }

        abstract static class InApp extends WebViewAccountManager {
            InApp() {
                super(null, null, 0, null);
            }

            static String webViewCode(String redirect, String state) throws Exception {
                AuthRequestOption params = new AuthRequestOption();
                // The request state must equal the redirect's state parameter for the code to be
                // returned.
                params.setRequestState(state);
                Bundle data = new Bundle();
                data.putString("MPc", redirect);
                return extractAuthCode(data, params);
            }
        }
    }

    @Test
    public void redirectsMustCarryTheRequestsClientIdAndStateAndACode() throws Exception {
        assertEquals("C1", Readers.browserCode("app://redirect?code=C1&cid=x-1", "x-1"));
        assertEquals("C1", Readers.browserCode("app://redirect?code=C1&cid=x-1", null));
        // One redirect has the wrong cid and the other lacks a code; both must be refused with
        // error code 1.
        String[] refused = {"app://redirect?code=C1&cid=x-2", "app://redirect?cid=x-1"};
        for (String redirect : refused) {
            try {
                Readers.browserCode(redirect, "x-1");
                fail(redirect);
            } catch (RedirectException e) {
                assertEquals(1, e.getErrorCode());
            }
        }
        try {
            // An error answer from the server becomes an ErrorResponseException that keeps the
            // server's error_code, 4097 here.
            Readers.browserCode("app://redirect?error=access_denied&error_code=4097", "x-1");
            fail();
        } catch (ErrorResponseException e) {
            assertEquals(4097, e.getErrorCode());
        }
        try {
            Readers.browserCode(null, "x-1");
            fail();
        } catch (OperationCanceledException expected) {
        }
        // The in-app reader checks state rather than cid: s1 matches, while s2 against s1 is
        // refused with error code 1.
        assertEquals("C2", Readers.InApp.webViewCode("app://redirect?code=C2&state=s1", "s1"));
        try {
            Readers.InApp.webViewCode("app://redirect?code=C2&state=s2", "s1");
            fail();
        } catch (RedirectException e) {
            assertEquals(1, e.getErrorCode());
        }
    }

    @Test
    public void tokenAnswersNeedALiveIdTokenAndAnEndedSessionSignsOut() throws Exception {
        TokenResponse response = new TokenResponse();
        response.accessToken = "at-1";
        // ID tokens are three dot-separated parts, and only the middle one, the payload, is
        // base64url-encoded JSON; "h" and "s" are placeholders the parser does not decode.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // JWT exp is in seconds, so the current time is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        response.idToken = "h." + b64.encodeToString(("{\"sub\":\"alice\",\"exp\":" + (now + 60) + "}").getBytes()) + ".s";
        TokenRequestInfo info = AuthUrls.verifyToken("https://a.example", response);
        // The verified info carries the access token and, in its refreshToken field, the ID
        // token's subject.
        assertEquals(List.of("at-1", "alice"), List.of(info.accessToken, info.refreshToken));
        // Refused ID tokens: one expired a second ago, one that is not three parts, and none at
        // all.
        String[] refused = {"h." + b64.encodeToString(("{\"sub\":\"alice\",\"exp\":" + (now - 1) + "}").getBytes()) + ".s", "not-a-jwt", null};
        for (String idToken : refused) {
            response.idToken = idToken;
            try {
                AuthUrls.verifyToken("https://a.example", response);
                fail(idToken);
            } catch (RedirectException e) {
                assertEquals(1, e.getErrorCode());
            }
        }
        // A login_required error with code 5 ends the session; invalid_request with code 4, or any
        // other kind of exception, does not.
        assertTrue(AuthUrls.shouldSignOut(new RedirectException(400, "login_required", null, 5, null)));
        assertFalse(AuthUrls.shouldSignOut(new RedirectException(400, "invalid_request", null, 4, null)));
        assertFalse(AuthUrls.shouldSignOut(new IllegalStateException()));
    }
}
