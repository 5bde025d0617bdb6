/*
 * Calls the sign-in library's AuthUrls helpers directly against a local HTTPS sign-in server
 * started for each test. The login page sets the session cookie, and the cookie gets an
 * authorization code. The code and the refresh token get tokens, and sign-out ends the session.
 * Every call gets a socket factory that trusts only the server's certificate. The server's log
 * lines collect in log and appear in the message of the first check.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import auth.oauth.AuthRequestOption;
import auth.oauth.AuthUrls;
import auth.protocol.AccountInfo;
import auth.protocol.TokenResponse;
import errors.RedirectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import signinserver.SignInServer;

/**
 * The sign-in library's exchanges with the sign-in server (auth.oauth: request factory, answer
 * handlers, HTTP client) against the server stand-in, whose address is the server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInServerExchangeTest {
    private final List<String> log = new ArrayList<>();
    private SignInServer server;
    private String address;
    private SSLSocketFactory trust;
    /**
     * The same client values that the SSO service test sends in its requests.
     */
    private final AccountInfo client = new AccountInfo("client-1", "secret-1", "com.example.app://redirect", "openid psn:s2s");

    @Before
    public void start() throws Exception {
        server = new SignInServer(log::add);
        // start(0) returns the base address that every call and page request uses.
        address = server.start(0);
        // Trusting the server's own certificate lets the HTTPS calls to it succeed.
        trust = new HandshakeCertificates.Builder().addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The user signs in on the page (cookie), then the code, refresh and SSO-token grants. */
    private String signInOnPage() throws Exception {
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(address + "/login?user=alice&return=/").openConnection();
        c.setSSLSocketFactory(trust);
        // Redirects are not followed, so the login answer's own Set-Cookie headers can be read.
        c.setInstanceFollowRedirects(false);
        // findFirst().get() throws if no npsso cookie was set, which fails the test.
        String cookie = c.getHeaderFields().get("Set-Cookie").stream().filter(h -> h.startsWith("npsso=")).findFirst().get();
        // Keeps only the name=value part: "npsso=v; Path=/" gives "npsso=v".
        return cookie.substring(0, cookie.indexOf(';'));
    }

    @Test
    public void codeTokenRefreshAndSignOut() throws Exception {
        String npsso = signInOnPage();
        AuthRequestOption option = new AuthRequestOption();
        String code = AuthUrls.requestAuthCodeByCookie(address, client, option, npsso, trust);
        assertNotNull(String.join("\n", log), code);
        TokenResponse tokens = AuthUrls.requestTokenByAuthCode(address, client, new AuthRequestOption(), code, trust);
        assertEquals("bearer", tokens.tokenType);
        assertNotNull(tokens.accessToken);
        assertNotNull(tokens.tokenId);
        // Expiry is absolute: now plus expires_in seconds.
        assertTrue(Math.abs(tokens.expiresAt - System.currentTimeMillis() - 3600_000L) < 5000);
        TokenResponse refreshed = AuthUrls.requestTokenByRefreshToken(address, client, new AuthRequestOption(), tokens.refreshToken, trust);
        assertTrue(!refreshed.accessToken.equals(tokens.accessToken));
        // The SSO grant takes the bare cookie value, so the "npsso=" prefix is cut off.
        TokenResponse bySso = AuthUrls.requestTokenBySsoToken(address, client, new AuthRequestOption(), npsso.substring("npsso=".length()), null, trust);
        assertNotNull(bySso.accessToken);
        assertTrue(AuthUrls.signOut(address, client, npsso, new AuthRequestOption(), trust));
        // The session is gone: prompt=none now ends in login_required (code 5: the user can sign in).
        try {
            AuthUrls.requestAuthCodeByCookie(address, client, new AuthRequestOption(), npsso, trust);
            fail();
        } catch (RedirectException e) {
            assertEquals(5, e.getErrorCode());
            assertEquals("login_required", e.getErrorMessage());
        }
    }

    @Test
    public void wrongCodeOrRefreshTokenIsAnErrorAnswer() throws Exception {
        // i=0 tries a code the server never issued, and i=1 a refresh token it never issued.
        // fail() throws an AssertionError, which the catch does not take, so a call that succeeds
        // fails the test.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    AuthUrls.requestTokenByAuthCode(address, client, new AuthRequestOption(), "not-a-code", trust);
                } else {
                    AuthUrls.requestTokenByRefreshToken(address, client, new AuthRequestOption(), "not-a-token", trust);
                }
                fail();
            } catch (RedirectException e) {
                assertEquals(400, e.getHttpCode().intValue());
                assertEquals(4, e.getErrorCode());
                assertEquals("invalid_grant", e.getErrorMessage());
            }
        }
    }

    @Test
    public void authorizePageCarriesTheRequestAndItsState() {
        AuthRequestOption option = new AuthRequestOption();
        Uri uri = AuthUrls.buildAuthorizeUri(address, "code", client, option);
        // Clearing the query leaves just the endpoint to compare against the address.
        assertEquals(address + "/oauth/authorize", uri.buildUpon().clearQuery().build().toString());
        assertEquals("client-1", uri.getQueryParameter("client_id"));
        assertEquals("com.example.app://redirect", uri.getQueryParameter("redirect_uri"));
        assertEquals("code", uri.getQueryParameter("response_type"));
        // The page's state is the option's own request state, so an answer can be matched to its
        // request.
        assertEquals(option.getRequestState(), uri.getQueryParameter("state"));
    }
}
