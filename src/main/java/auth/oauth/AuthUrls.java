/*
 * Builds the sign-in server's endpoint addresses from the server string. It sends the OAuth
 * requests made by OAuthRequestFactory through one private send, which reads each answer with a
 * handler for that endpoint. The authorize and sign-out builders record the state they send in the
 * AuthRequestOption. The remaining helpers handle session cookies: reading npsso and dars out of a
 * Cookie string, putting an option's cookies and parameters on a request, and expiring the cookies
 * in a WebCookieManager. verifyToken and getTokenInfo read token answers.
 */
package auth.oauth;

import android.net.Uri;
import android.os.Bundle;

import app.http.HttpClient;
import app.http.HttpException;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseHandler;
import app.http.request.GetRequest;
import auth.protocol.AccountInfo;
import auth.protocol.JsonAuthResponse;
import auth.protocol.Jwt;
import auth.protocol.TokenResponse;
import errors.AuthNetworkException;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import errors.AuthWrappedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import web.WebCookieManager;

/**
 * Addresses of the sign-in server and its session cookies. The string the callers hand in is the
 * server's address (scheme and host, any path).
 */
public final class AuthUrls {
    /**
     * These are the cookie names clearSessionCookie expires; extractNpsso, getNpsso and getDars
     * read the same names.
     */
    private static final String[] SESSION_COOKIES = {"npsso", "dars"};

    /**
     * No instances are made; every member is static.
     */
    private AuthUrls() {
    }

    private static Uri withPath(String server, String path) {
        // Keeps the server's scheme and authority, replaces any path with the given one, and drops
        // query and fragment. A server string that carries a path, query or fragment therefore
        // still yields the bare endpoint.
        return Uri.parse(server).buildUpon().path(path).clearQuery().fragment(null).build();
    }

    public static Uri getRootUri(String server) {
        return withPath(server, "/");
    }

    public static Uri getRootUriV2(String server) {
        return withPath(server, "/v2/");
    }

    public static Uri getCreateAccountUri(String server) {
        return withPath(server, "/external/create-account!input.action");
    }

    /** The server's base address. */
    public static Uri toUri(String server) {
        return getRootUri(server);
    }

    private static Uri getAuthorizeUri(String server) {
        return withPath(server, "/oauth/authorize");
    }

    private static Uri getTokenUri(String server) {
        return withPath(server, "/oauth/token");
    }

    private static Uri getSignOutUri(String server) {
        return withPath(server, "/oauth/signout");
    }

    /**
     * The authorize page a sign-in screen loads: the request of buildAuthorizationCodeRequest
     * without prompt=none; the state it carries is recorded in the option.
     */
    public static Uri buildAuthorizeUri(String server, String responseType, AccountInfo account, AuthRequestOption option) {
        return buildAuthorizeUri(getAuthorizeUri(server), responseType, account, option);
    }

    /** The account creation page, with the parameters of the authorize page. */
    public static Uri buildCreateAccountUri(String server, String responseType, AccountInfo account, AuthRequestOption option) {
        return buildAuthorizeUri(getCreateAccountUri(server), responseType, account, option);
    }

    private static Uri buildAuthorizeUri(Uri page, String responseType, AccountInfo account, AuthRequestOption option) {
        AuthorizationRequestBuilder builder = new AuthorizationRequestBuilder(page);
        // The option's headers go in as request parameters before the rest, so a "state" among
        // them is sent without generating one.
        builder.addParameters(option.getHeaders());
        builder.setResponseType(responseType);
        builder.setOAuthClientId(account.getClientId());
        builder.setOAuthRedirectUri(account.getRedirectUri());
        builder.setOAuthScope(account.getScope());
        builder.setServiceEntity(option.getClientId());
        String state = option.getHeaders().get("state");
        // With no state given, a SecureRandom int becomes the state, so it may be negative, such
        // as "-1482". Either way, setRequestState records the value sent.
        if (state == null) {
            state = String.valueOf(new SecureRandom().nextInt());
            builder.setState(state);
        }
        option.setRequestState(state);
        builder.setClientId(option.getRedirectUri());
        builder.setDuid(option.getScope());
        builder.setAuthVersion(option.getState());
        return builder.build();
    }

    /** The sign-out endpoint, where the session cookies are sent. */
    public static Uri buildSignOutUri(String server) {
        return getSignOutUri(server);
    }

    /** The sign-out page: it ends the server's session and redirects back with the state. */
    public static Uri buildSignOutUri(String server, AccountInfo account, AuthRequestOption option) {
        // Each call draws a fresh random state and records it in the option, so the state of the
        // last page built is the one kept.
        String state = String.valueOf(new SecureRandom().nextInt());
        option.setRequestState(state);
        return new AuthorizationRequestBuilder(getSignOutUri(server)).setClientId(option.getRedirectUri())
                .setOAuthClientId(account.getClientId()).setOAuthRedirectUri(account.getRedirectUri()).setState(state).build();
    }

    /**
     * Sends the request and has the handler read the answer. A failed answer is thrown as the
     * handler's AuthNetworkException, a failed connection as AuthWrappedException.
     */
    private static <T> T send(HttpRequest request, ResponseHandler<T> handler, SSLSocketFactory factory) throws AuthNetworkException {
        // Each request gets a new client, which the finally block closes whatever happens.
        HttpClient client = HttpClient.create(null);
        // The client is told not to follow redirects; the handlers have their own onRedirect step,
        // as in getTokenInfo.
        client.setFollowRedirects(false);
        // A null factory leaves the client's socket factory unset here.
        if (factory != null) {
            client.setSslSocketFactory(factory);
        }
        try {
            return client.request(request, handler);
        } catch (HttpException e) {
            // A handler's AuthNetworkException arrives wrapped in HttpException and is unwrapped,
            // so callers see the server's error and its code. Any other HttpException, and any
            // IOException, becomes AuthWrappedException.
            if (e.getCause() instanceof AuthNetworkException) {
                throw (AuthNetworkException) e.getCause();
            }
            throw new AuthWrappedException(e);
        } catch (IOException e) {
            throw new AuthWrappedException(e);
        } finally {
            client.close();
        }
    }

    public static TokenResponse requestTokenByAuthCode(String server, AccountInfo account, AuthRequestOption option, String code, SSLSocketFactory factory) throws AuthNetworkException {
        Uri uri = getTokenUri(server);
        try {
            return send(OAuthRequestFactory.buildTokenByAuthorizationCodeRequest(uri, account, option, code), new TokenResponseHandler(uri, option), factory);
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException from the request builder is wrapped in
            // AuthWrappedException, the same as a connection failure.
            throw new AuthWrappedException(e);
        }
    }

    public static TokenResponse requestTokenByRefreshToken(String server, AccountInfo account, AuthRequestOption option, String refreshToken, SSLSocketFactory factory) throws AuthNetworkException {
        Uri uri = getTokenUri(server);
        try {
            // Follows the same three steps as requestTokenByAuthCode, with the refresh token
            // request.
            return send(OAuthRequestFactory.buildRefreshTokenRequest(uri, account, option, refreshToken), new TokenResponseHandler(uri, option), factory);
        } catch (UnsupportedEncodingException e) {
            throw new AuthWrappedException(e);
        }
    }

    public static TokenResponse requestTokenBySsoToken(String server, AccountInfo account, AuthRequestOption option, String ssoToken, String dars, SSLSocketFactory factory) throws AuthNetworkException {
        Uri uri = getTokenUri(server);
        try {
            // The SSO token and the dars value both go to buildTokenByCookieRequest; the answer is
            // read like the other token answers.
            return send(OAuthRequestFactory.buildTokenByCookieRequest(uri, account, option, ssoToken, dars), new TokenResponseHandler(uri, option), factory);
        } catch (UnsupportedEncodingException e) {
            throw new AuthWrappedException(e);
        }
    }

    /**
     * The authorization code the server grants without a page (prompt=none) to the session its
     * cookie names.
     */
    public static String requestAuthCodeByCookie(String server, AccountInfo account, AuthRequestOption option, String cookie, SSLSocketFactory factory) throws AuthNetworkException {
        Uri uri = getAuthorizeUri(server);
        // Reads the answer with AuthorizationCodeHandler, whose result is the code string returned
        // here.
        return send(OAuthRequestFactory.buildAuthorizationCodeRequest(uri, account, option, cookie), new AuthorizationCodeHandler(uri, option), factory);
    }

    /** Ends the server's session the cookies name; true once the server redirected back. */
    public static boolean signOut(String server, AccountInfo account, String cookies, AuthRequestOption option, SSLSocketFactory factory) throws AuthNetworkException {
        Uri uri = buildSignOutUri(server, account, option);
        GetRequest request = new GetRequest(uri.toString());
        if (cookies != null) {
            request.putHeader("Cookie", cookies);
        }
        if (option.getRedirectUri() != null) {
            request.putHeader("X-Psn-Correlation-Id", option.getRedirectUri());
        }
        // applyOptions runs after the explicit headers, so the option's parameters and cookies are
        // put on the request last.
        applyOptions(request, option);
        send(request, new RedirectCodeHandler(uri, option), factory);
        // The handler's result is not used. Any failure throws from send, so reaching this line
        // means the answer was accepted.
        return true;
    }

    /**
     * Errors of a prompt=none authorization that the user resolves by signing in on the page.
     */
    public static boolean isRecoverableError(String error) {
        // A null error, or any other error, gives false.
        return "login_required".equals(error) || "interaction_required".equals(error) || "consent_required".equals(error);
    }

    /**
     * Sends the option's extra parameters as HTTP headers and its cookies in the Cookie header.
     */
    public static void applyOptions(HttpRequest request, AuthRequestOption option) {
        for (Map.Entry<String, String> e : option.getExtraParams().entrySet()) {
            request.putHeader(e.getKey(), e.getValue());
        }
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> e : option.getCookies().entrySet()) {
            // Pairs are joined with "; ": cookies a=1 and b=2 give "a=1; b=2", in the map's
            // iteration order. With no cookies, no Cookie header is set.
            if (cookies.length() > 0) {
                cookies.append("; ");
            }
            cookies.append(e.getKey()).append('=').append(e.getValue());
        }
        if (cookies.length() > 0) {
            request.putHeader("Cookie", cookies.toString());
        }
    }

    /**
     * The "name=value" part of a cookie string ("a=1; name=value; b=2") for the name, or null
     * when the string has none.
     */
    public static String extractCookie(String cookies, String name) {
        if (cookies == null) {
            return null;
        }
        // Each part is trimmed, so spacing does not matter. The prefix test includes "=", so
        // asking for "np" does not match "npsso=x". The first match wins, and an empty string has
        // no match and gives null.
        for (String part : cookies.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p;
            }
        }
        return null;
    }

    public static boolean isInvalidGrant(String error) {
        return "invalid_grant".equals(error);
    }

    /**
     * The server no longer knows the session or grant (code 5: login required or invalid grant),
     * so the local sign-in ends too.
     */
    public static boolean shouldSignOut(Exception e) {
        // Any other exception type, or any other code, gives false.
        return e instanceof AuthNetworkException && ((AuthNetworkException) e).getErrorCode() == 5;
    }

    /** The npsso cookie of a cookie string, or null. */
    public static String extractNpsso(String cookies) {
        return extractCookie(cookies, "npsso");
    }

    /** The authorize endpoint, where the session cookies are sent. */
    public static Uri buildAuthUri(String server) {
        return getAuthorizeUri(server);
    }

    /** The SSO service confirmed a sign-out. */
    public static boolean isSignedOutResult(Bundle result) {
        // A null Bundle, or one without the flag, gives false.
        return result != null && result.getBoolean("booleanResult");
    }

    /** Expires the session cookies (npsso, dars) the jar holds for the uri. */
    public static void clearSessionCookie(WebCookieManager jar, Uri uri) {
        for (String name : SESSION_COOKIES) {
            // Each cookie is overwritten with an empty value, Max-Age 0 and an expiry in the past,
            // which deletes it under the cookie standard. The path is the uri's own, so only
            // cookies set for that path are replaced. flushCookies runs once both are written.
            jar.setCookieForUri(uri, name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=" + uri.getPath());
        }
        jar.flushCookies();
    }

    /** The value of the npsso cookie of a cookie string, or null. */
    public static String getNpsso(String cookies) {
        return cookieValue(cookies, "npsso");
    }

    /** The value of the dars cookie of a cookie string, or null. */
    public static String getDars(String cookies) {
        return cookieValue(cookies, "dars");
    }

    private static String cookieValue(String cookies, String name) {
        String cookie = extractCookie(cookies, name);
        // Drops the name and the "=": for npsso, "a=1; npsso=xyz" gives "xyz", and "npsso=" gives
        // an empty string.
        return cookie == null ? null : cookie.substring(name.length() + 1);
    }

    /**
     * Checks the token answer's ID token and gives the access token with the user the ID token
     * names ("sub"): the ID token must be readable and not expired ("exp", seconds), else a
     * redirect error (code 1). Its callers also take NoSuchAlgorithmException.
     */
    public static TokenRequestInfo verifyToken(String server, TokenResponse response) throws RedirectException, NoSuchAlgorithmException {
        TokenRequestInfo verified = new TokenRequestInfo();
        try {
            // The ID token's payload is read as JSON. A token that will not parse, or a payload
            // without "exp" or "sub", ends in the catch below with code 1.
            JSONObject claims = new JSONObject(Jwt.parse(response.idToken).getPayload());
            // "exp" is in seconds and the clock in milliseconds, so exp 1,700,000 becomes
            // 1,700,000,000 ms. A time at or past that value counts as expired.
            if (claims.getLong("exp") * 1000 <= System.currentTimeMillis()) {
                throw new RedirectException(200, 1);
            }
            verified.refreshToken = claims.getString("sub");
        } catch (RedirectParseException | JSONException e) {
            throw new RedirectException(200, 1, e);
        }
        // The access token is copied from the answer as it is.
        verified.accessToken = response.accessToken;
        return verified;
    }

    /** The server's info on a token it issued (an access token or an npsso): its user and expiry. */
    public static TokenResponse getTokenInfo(String server, String token, SSLSocketFactory factory) throws AuthNetworkException {
        // The token goes into the path as it stands, so the GET goes to the token endpoint
        // followed by "/" and the token.
        Uri uri = withPath(server, "/oauth/token/" + token);
        AuthRequestOption option = new AuthRequestOption();
        return send(new GetRequest(uri.toString()), new auth.oauth.ResponseHandler<TokenResponse>(uri, option) {
            @Override
            protected TokenResponse onSuccess(HttpResponse response, int statusCode, String body) throws RedirectException, ErrorResponseException {
                try {
                    JsonAuthResponse json = parseJsonResponse(statusCode, response, body, getSessionState());
                    TokenResponse info = new TokenResponse();
                    info.tokenId = (String) json.getValue("user_id");
                    // "user_id" must be a string and "expiration" a JSON number. Another type
                    // throws ClassCastException, which becomes a redirect error with code 1 and
                    // the session state.
                    info.expiresAt = ((Number) json.getValue("expiration")).longValue();
                    return info;
                } catch (RedirectParseException | ClassCastException e) {
                    throw new RedirectException(statusCode, 1, e, getSessionState());
                }
            }

            @Override
            protected TokenResponse onRedirect(HttpResponse response, int statusCode, String location, String body) throws RedirectException {
                // Any redirect from this endpoint counts as an error with code 3.
                throw new RedirectException(statusCode, 3);
            }
        }, factory);
    }
}
