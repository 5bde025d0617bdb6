/*
 * Checks the SSO service in two ways. Bound through SsoService, invoke answers a refused caller at
 * once. Through SsoServiceDelegate.dispatch, the caller check is skipped: dispatch returns an
 * immediate bundle with a request id and posts the result to the callback binder carried in the
 * request. Each test starts a local HTTPS sign-in server, makes the device default and the service
 * config trust its certificate, and restores the default afterwards. Helpers build requests, wait
 * for the matching callback answer, sign in for cookies and open the account web screen.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.resid.ViewIds;

import app.result2.IntentCache;
import app.sso3.SsoServiceDelegate;
import app.util.SerializationUtils;

import com.draratro.sie.metropolis.account.AccountWebViewActivity;
import com.draratro.snei.np.android.sso.service.CallerAllowList;
import com.draratro.snei.np.android.sso.service.ConfigHolder;
import com.draratro.snei.np.android.sso.service.ServiceConfig;
import com.draratro.snei.np.android.sso.service.SsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import signinserver.SignInServer;

/**
 * The SSO service for sibling apps: bound as a caller binds it, it refuses callers its check does
 * not pass; behind the check (what the service calls once a caller passed it) each operation
 * answers through the caller's callback binder, against the sign-in server stand-in, whose address
 * is the caller's server setting ("Pdw") under the service's debug configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {
    /**
     * The package every request claims as its caller.
     */
    private static final String CALLER = "com.alvilia.psxandroid";
    private static final String CALLER_CERT = "AC8E2694519FD54D3A3F92086B629DCA8FDFFE89";
    /**
     * Every callback made by request() adds its answer here. Tests take answers in arrival order
     * with poll, and a 10 s timeout yields null.
     */
    private final LinkedBlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
    private SignInServer server;
    private String address;
    private SSLSocketFactory trust;
    private SSLSocketFactory deviceTrust;
    private SsoServiceDelegate delegate;

    @Before
    public void start() throws Exception {
        server = new SignInServer(line -> { });
        address = server.start(0);
        trust = new HandshakeCertificates.Builder().addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory();
        // The device trusts the stand-in (the token check asks it with the platform's sockets).
        deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        // engineLoads also opens connections without a socket factory of its own, so it relies on
        // this default too.
        HttpsURLConnection.setDefaultSSLSocketFactory(trust);
        // The app's own allow list is kept. Only debug mode and the socket factory change, and the
        // factory trusts the local server for any host.
        CallerAllowList appAllowList = ConfigHolder.getConfig().getAllowList();
        ConfigHolder.setConfig(new ServiceConfig() {
            @Override
            public boolean isDebug() {
                return true;
            }

            @Override
            public CallerAllowList getAllowList() {
                return appAllowList;
            }

            @Override
            public SSLSocketFactory getSocketFactory(String host) {
                return trust;
            }
        });
        delegate = new SsoServiceDelegate(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() throws Exception {
        // Restored so later tests in the same process get the platform's trust again.
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        server.shutdown();
    }

    /**
     * Builds one operation's request: the op under kxl, the local server under Pdw, the caller's
     * package, uid and certificate, and the client values. Extra pairs come in key, value order,
     * and an odd count throws on the last key. Every bundle gets a fresh callback binder that adds
     * its answer to answers.
     */
    private Bundle request(int op, String... pairs) {
        Bundle b = new Bundle();
        b.putInt("kxl", op);
        b.putInt("Z3v", 2);
        b.putString("Pdw", address);
        b.putString("androidPackageName", CALLER);
        b.putInt("callerUid", 10123);
        b.putString("EUf", CALLER_CERT);
        b.putString("lFo", "client-1");
        b.putString("uRs", "secret-1");
        b.putString("nzD", "com.example.app://redirect");
        b.putString("RLN", "openid psn:s2s");
        b.putString("QVd", "urn:service-entity:psn");
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        b.putParcelable("TnA", new SsoServiceResponse(new ISsoServiceResponse.Stub() {
            @Override
            public void onResponse(Bundle req, Bundle response) {
                answers.add(response);
            }
        }));
        return b;
    }

    /** The operation's answer through the callback, after the immediate answer with its request id. */
    private Bundle call(int op, String... pairs) throws Exception {
        // dispatch answers at once with a non-zero M8j. The callback answer must carry the same
        // value, so an answer from another request fails here.
        Bundle immediate = delegate.dispatch(request(op, pairs));
        assertTrue(immediate.getInt("M8j") != 0);
        Bundle answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(immediate.getInt("M8j"), answer.getInt("M8j"));
        return answer;
    }

    private String signInOnPage() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new java.net.URL(address + "/login?user=alice&return=/").openConnection();
        c.setSSLSocketFactory(trust);
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (String h : c.getHeaderFields().get("Set-Cookie")) {
            // Joins the name=value parts with "; ". For example, "npsso=a; Path=/" and "dars=b;
            // Secure" give "npsso=a; dars=b", the form a Cookie header and op 11 take.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(h, 0, h.indexOf(';'));
        }
        return cookies.toString();
    }

    @Test
    public void boundServiceRefusesACallerItsCheckDoesNotPass() throws Exception {
        Intent bind = new Intent("com.draratro.snei.np.android.sso.service.action.BIND").setClassName(RuntimeEnvironment.getApplication(), SsoService.class.getName());
        // The service is created and bound as the system would do it, before onBind hands out the
        // binder.
        Service service = Robolectric.buildService(SsoService.class, bind).create().bind().get();
        ISsoService sso = ISsoService.Stub.asInterface(service.onBind(bind));
        // This app's package, on the allow list, but not signed with the listed certificate.
        Bundle answer = sso.invoke(request(4));
        // The refusal arrives in invoke's immediate answer under 9qz, and the callback is never
        // reached.
        assertEquals(-2146369535, answer.getInt("9qz"));
        assertFalse(answer.getBoolean("booleanResult"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void callerCheckReasons() throws Exception {
        Intent bind = new Intent("com.draratro.snei.np.android.sso.service.action.BIND").setClassName(RuntimeEnvironment.getApplication(), SsoService.class.getName());
        ISsoService sso = ISsoService.Stub.asInterface(Robolectric.buildService(SsoService.class, bind).create().get().onBind(bind));
        // No caller package, or one that is not the calling uid's: a bad payload.
        Bundle noPackage = request(4);
        noPackage.remove("androidPackageName");
        assertEquals(-2146369530, sso.invoke(noPackage).getInt("9qz"));
        Bundle otherPackage = request(4);
        // A package that is not the calling uid's gets the same code as a missing one.
        otherPackage.putString("androidPackageName", "com.ralverio.remoteplay");
        assertEquals(-2146369530, sso.invoke(otherPackage).getInt("9qz"));
        // An empty client id (an old client library): refused as an unknown caller.
        Bundle noClient = request(4);
        noClient.putString("Pdw", "");
        assertEquals(-2146369535, sso.invoke(noClient).getInt("9qz"));
        // A cancel of a request that does not pass the check releases nothing.
        assertFalse(sso.cancel(noClient));
    }

    @Test
    public void operationsAnswerThroughTheCallback() throws Exception {
        String cookies = signInOnPage();
        // 11: the caller hands its session cookies; 7 gives them back, 10 the session's expiry.
        assertTrue(call(11, "5Kv", cookies).getBoolean("booleanResult"));
        Bundle stored = call(7);
        // The stored values are the cookies' own values, given back without their names.
        assertTrue(cookies.contains("npsso=" + stored.getString("T8a")) && cookies.contains("dars=" + stored.getString("DaR")));
        assertTrue(call(10, "5Kv", cookies).getLong("l3g") > System.currentTimeMillis());
        // 6: token by the session's SSO grant: the access token, the user, the expiry.
        Bundle token = call(6);
        assertTrue(token.getBoolean("booleanResult"));
        assertEquals("alice", token.getString("pl1"));
        assertTrue(token.getLong("SRQ") > System.currentTimeMillis());
        // 4: the account digest is the token the service stored.
        assertEquals(token.getString("authtoken"), call(4).getString("authtoken"));
        // 9: an authorization code by the session cookie; 3 exchanges it for a token.
        String code = call(9).getString("authtoken");
        assertNotNull(code);
        // Exchanging the fresh code names the same signed-in user.
        assertEquals("alice", call(3, "3Rc", code).getString("pl1"));
        // 1: a token by the refresh token the last answer carried, for the stored account.
        Bundle refreshed = call(1, "pl1", call(4).getString("authtoken"), "adh", token.getString("adh"));
        assertEquals("alice", refreshed.getString("pl1"));
        assertTrue(!refreshed.getString("authtoken").equals(token.getString("authtoken")));
        // 1 with a refresh token the server never issued: the server's invalid_grant (redirect category, 4 an error answer).
        Bundle refused = call(1, "pl1", call(4).getString("authtoken"), "adh", "not-a-token");
        assertFalse(refused.getBoolean("booleanResult"));
        assertEquals(-2147352572, refused.getInt("9qz"));
        assertEquals("invalid_grant", refused.getString("errorMessage"));
        // 5: sign-out ends the session; 8 forgets the stored cookies; the grant then has no session.
        assertTrue(call(5).getBoolean("booleanResult"));
        assertTrue(call(8).getBoolean("booleanResult"));
        // After sign-out and forgetting the cookies, op 6 has no session to use and fails with its
        // own code.
        assertEquals(-2146435071, call(6).getInt("9qz"));
    }

    @Test
    public void unknownOperationAndMissingClientAreRefused() throws Exception {
        // Op 2 gets no immediate answer, so dispatch returns null.
        assertNull(delegate.dispatch(request(2)));
        // No service entity ("QVd"): the request is refused before the server is asked.
        Bundle b = request(6);
        b.remove("QVd");
        delegate.dispatch(b);
        // Even this refusal arrives through the callback, not in the immediate answer.
        assertEquals(-2146303998, answers.poll(10, TimeUnit.SECONDS).getInt("9qz"));
    }

    @Test
    public void webFlowAnswersWithTheSignInScreenIntent() throws Exception {
        Bundle b = request(1);
        // With zqq set, op 1 answers with an intent for the sign-in screen instead of a token.
        b.putBoolean("zqq", true);
        delegate.dispatch(b);
        Bundle answer = answers.poll(10, TimeUnit.SECONDS);
        assertFalse(answer.getBoolean("booleanResult"));
        Intent intent = answer.getParcelable("intent");
        // The screen's parameters travel as a serialized HashMap under jZj.
        HashMap<String, String> params = (HashMap<String, String>) SerializationUtils.deserialize(intent.getByteArrayExtra("jZj"));
        assertTrue(params.get("3jt").startsWith(address + "/oauth/authorize?"));
        assertEquals("com.example.app://redirect", params.get("nzD"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), params.get("1tq"));
        // IntentCache holds the same intent, keyed by the redirect value.
        assertEquals(intent, IntentCache.getIntent(params.get("nzD")));
    }

    /**
     * The account web screen opened with the service's web-flow answer (server setting: a host of
     * the screen's allow list), with the caller's callback as the client adds it.
     */
    private Activity screen(String server, Bundle headers) throws Exception {
        Bundle b = request(1);
        b.putString("Pdw", server);
        b.putBoolean("zqq", true);
        if (headers != null) {
            b.putBundle("3OC", headers);
        }
        delegate.dispatch(b);
        Intent intent = answers.poll(10, TimeUnit.SECONDS).getParcelable("intent");
        // request(0) is built only for its callback binder, because the answer's intent has none
        // and the client adds it before the screen starts. The cast selects the Parcelable
        // overload of putExtra.
        intent.putExtra("TnA", (SsoServiceResponse) request(0).getParcelable("TnA"));
        return Robolectric.buildActivity(AccountWebViewActivity.class, intent).setup().get();
    }

    /** The browser engine's part: the page's request, answered by the stand-in, whose redirect goes to the screen's client. */
    private String engineLoads(WebView view, String cookies) throws Exception {
        Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
        // The loaded page's path and query are sent to the local server, because the page's host
        // is an allow-listed name and not the server's address.
        HttpsURLConnection c = (HttpsURLConnection) new java.net.URL(address + page.getEncodedPath() + "?" + page.getEncodedQuery()).openConnection();
        // Redirects are not followed, so Location holds the redirect that the screen's client must
        // take.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookies);
        String location = c.getHeaderField("Location");
        // true means the screen's client handled the redirect itself rather than loading it.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, location));
        return location;
    }

    @Test
    public void accountWebScreenReturnsTheRedirectThroughTheCallback() throws Exception {
        String cookies = signInOnPage();
        // The host passed here must be on the screen's allow list for the page to load.
        Activity screen = screen("https://cert.vno.co.kr", null);
        WebView view = screen.findViewById(ViewIds.viewSecond);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://cert.vno.co.kr/oauth/authorize?"));
        Uri redirect = Uri.parse(engineLoads(view, cookies));
        // The client posts the result to the caller's callback with the code and cid taken from
        // the redirect, then finishes the screen.
        Bundle result = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(result.getBoolean("booleanResult"));
        assertEquals(redirect.getQueryParameter("code"), result.getString("3Rc"));
        assertEquals(redirect.getQueryParameter("cid"), result.getString("Dsn"));
        assertTrue(screen.isFinishing());
        // The caller then has the service exchange the code (op 3) at the server.
        assertEquals("alice", call(3, "3Rc", result.getString("3Rc")).getString("pl1"));
    }

    @Test
    public void accountWebScreenRules() throws Exception {
        // A request page on a host outside the allow list is not loaded: the caller hears the screen's refusal.
        screen(address, null);
        // The local address is outside the list, so the screen's refusal reaches the caller
        // through the callback.
        assertEquals(-1895825153, answers.poll(10, TimeUnit.SECONDS).getInt("9qz"));
        // prompt=login: the web view's cookies are cleared before the page loads.
        CookieManager.getInstance().setCookie("https://cert.vno.co.kr/", "npsso=old");
        Bundle login = new Bundle();
        login.putString("prompt", "login");
        WebView view = screen("https://cert.vno.co.kr", login).findViewById(ViewIds.viewSecond);
        // The cookie set for the host before the screen opened is gone.
        assertNull(CookieManager.getInstance().getCookie("https://cert.vno.co.kr/"));
        // The page's commands: open outside, error with its code, close.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "sneiprls://openexternalurl?url=https%3A%2F%2Fhelp.example%2F"));
        // The url parameter is decoded and started as an outside activity.
        assertEquals("https://help.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "sneiprls://error?code=5"));
        // The error command answers the caller through the callback with its own code.
        assertEquals(0x80130005, answers.poll(10, TimeUnit.SECONDS).getInt("9qz"));
        view = screen("https://cert.vno.co.kr", null).findViewById(ViewIds.viewSecond);
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "siedsbdwc://close"));
        // Both close schemes answer the caller with the same code as the refusal of an outside
        // host.
        assertEquals(-1895825153, answers.poll(10, TimeUnit.SECONDS).getInt("9qz"));
        view = screen("https://cert.vno.co.kr", null).findViewById(ViewIds.viewSecond);
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "scepspcint://close"));
        assertEquals(-1895825153, answers.poll(10, TimeUnit.SECONDS).getInt("9qz"));
        // Another page on a host outside the list is swallowed: neither loaded nor opened.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
        // Nothing was started for the other host.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
