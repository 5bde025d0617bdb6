/*
 * Stand-in for the network's sign-in server, on this machine (OkHttp's MockWebServer, over TLS with
 * its own certificate for localhost). It keeps what it issued and checks what it is sent:
 *  - GET /login?user=U&return=URL: signs U in, sets the session cookies npsso and dars, redirects to URL;
 *  - GET /oauth/authorize: with a session cookie it issued, redirects to redirect_uri with a code it
 *    issued (and cid, state); without one, prompt=none gets error=login_required, else a login page;
 *    a missing client_id or redirect_uri, or a response_type other than code, gets invalid_request;
 *  - POST /oauth/token (form, client id and secret as Basic auth): grant_type authorization_code (a code
 *    it issued to that client and redirect_uri, once), refresh_token (one it issued) or sso_token (a
 *    live session's npsso) gets access, refresh and id tokens; anything else an OAuth error;
 *  - GET /oauth/token/TOKEN: the info of an access token it issued or a live session's npsso (user, expiry), else 404;
 *  - GET /oauth/signout: ends the session its cookie names, expires the cookies, redirects back.
 * Every answer carries the X-Psn-Correlation-Id it was sent (or the cid parameter, or a new one), and
 * its redirects carry it as cid. It prints each request.
 */
package signinserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class SignInServer {
    /** The server's certificate, which a device that talks to it must trust. */
    public final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    /** Seconds an access token lives. */
    public int expiresIn = 3600;
    private final MockWebServer server = new MockWebServer();
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Consumer<String> log;
    /** Seconds a session (npsso) lives. */
    public int sessionExpiresIn = 30 * 24 * 3600;
    /** npsso -> user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** npsso -> expiry in ms. */
    private final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
    /** code -> {user, client, redirect_uri, scope}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** refresh token -> {user, client, scope}. */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    /** access token -> {user, client, scope, expiry in ms}. */
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();

    public SignInServer(Consumer<String> log) {
        this.log = log;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody().readUtf8();
                log.accept("SIGN-IN SERVER got " + request.getMethod() + " " + request.getPath() + (body.isEmpty() ? "" : " " + body));
                String cid = request.getHeader("X-Psn-Correlation-Id");
                HttpUrl url = request.getRequestUrl();
                if (cid == null) {
                    cid = url.queryParameter("cid") != null ? url.queryParameter("cid") : UUID.randomUUID().toString();
                }
                try {
                    return answer(request, url, body, cid).setHeader("X-Psn-Correlation-Id", cid);
                } catch (RuntimeException e) {
                    log.accept("SIGN-IN SERVER failed " + e);
                    return new MockResponse().setResponseCode(500).setHeader("X-Psn-Correlation-Id", cid);
                }
            }
        });
    }

    private MockResponse answer(RecordedRequest request, HttpUrl url, String body, String cid) {
        String path = url.encodedPath();
        String user = sessions.get(String.valueOf(cookie(request.getHeader("Cookie"), "npsso")));
        if (path.equals("/login")) {
            String name = url.queryParameter("user");
            if (name == null || name.isEmpty()) {
                return page("Sign in: a user name is needed.");
            }
            String npsso = token();
            sessions.put(npsso, name);
            sessionExpiry.put(npsso, System.currentTimeMillis() + sessionExpiresIn * 1000L);
            return new MockResponse().setResponseCode(302).setHeader("Location", url.queryParameter("return"))
                    .addHeader("Set-Cookie", "npsso=" + npsso + "; Path=/; Secure; HttpOnly")
                    .addHeader("Set-Cookie", "dars=" + token() + "; Path=/; Secure; HttpOnly");
        }
        if (path.equals("/oauth/authorize")) {
            String client = url.queryParameter("client_id");
            String redirect = url.queryParameter("redirect_uri");
            if (client == null || redirect == null || !"code".equals(url.queryParameter("response_type"))) {
                return error(400, "invalid_request", "client_id, redirect_uri and response_type=code are needed");
            }
            HttpUrl.Builder back = HttpUrl.get(redirect.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:", "https:")).newBuilder();
            if (user == null && !"none".equals(url.queryParameter("prompt"))) {
                return page("<a href=\"/login?user=USER&return=" + url.encodedPath() + "?" + url.encodedQuery() + "\">Sign in</a>");
            }
            if (user == null) {
                back.addQueryParameter("error", "login_required").addQueryParameter("error_description", "no session");
            } else {
                String code = token();
                codes.put(code, new String[]{user, client, redirect, String.valueOf(url.queryParameter("scope"))});
                back.addQueryParameter("code", code);
            }
            back.addQueryParameter("cid", cid);
            if (url.queryParameter("state") != null) {
                back.addQueryParameter("state", url.queryParameter("state"));
            }
            String location = back.build().toString().replaceFirst("^https:", redirect.substring(0, redirect.indexOf(':') + 1));
            log.accept("SIGN-IN SERVER redirects to " + location);
            return new MockResponse().setResponseCode(302).setHeader("Location", location);
        }
        if (path.equals("/oauth/token") && "POST".equals(request.getMethod())) {
            Map<String, String> form = form(body);
            String client = basicUser(request.getHeader("Authorization"));
            String grant = form.get("grant_type");
            String[] granted;
            if ("authorization_code".equals(grant)) {
                granted = codes.remove(String.valueOf(form.get("code")));
                if (granted == null || !granted[1].equals(client) || !granted[2].equals(form.get("redirect_uri"))) {
                    return error(400, "invalid_grant", "unknown or used code, or another client or redirect_uri");
                }
                granted = new String[]{granted[0], granted[1], granted[3]};
            } else if ("refresh_token".equals(grant)) {
                granted = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (granted == null || !granted[1].equals(client)) {
                    return error(400, "invalid_grant", "unknown refresh token");
                }
            } else if ("sso_token".equals(grant)) {
                String name = sessions.get(String.valueOf(form.get("sso_token")));
                if (name == null) {
                    return error(400, "invalid_grant", "no live session for the sso token");
                }
                granted = new String[]{name, client, String.valueOf(form.get("scope"))};
            } else {
                return error(400, "unsupported_grant_type", "grant_type " + grant);
            }
            String access = token();
            String refresh = token();
            accessTokens.put(access, new String[]{granted[0], granted[1], granted[2], String.valueOf(System.currentTimeMillis() + expiresIn * 1000L)});
            refreshTokens.put(refresh, granted);
            String idToken = jwt("{\"sub\":\"" + granted[0] + "\",\"aud\":\"" + granted[1] + "\",\"jti\":\"" + token() + "\",\"exp\":"
                    + (System.currentTimeMillis() / 1000 + expiresIn) + "}");
            return json(200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + ",\"scope\":\""
                    + granted[2] + "\",\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + idToken + "\"}");
        }
        if (path.startsWith("/oauth/token/")) {
            String token = path.substring("/oauth/token/".length());
            String[] info = accessTokens.get(token);
            if (info == null && sessions.containsKey(token)) {
                info = new String[]{sessions.get(token), "", "", String.valueOf(sessionExpiry.get(token))};
            }
            if (info == null) {
                return error(404, "invalid_token", "unknown access token");
            }
            return json(200, "{\"user_id\":\"" + info[0] + "\",\"client_id\":\"" + info[1] + "\",\"scope\":\"" + info[2] + "\",\"expiration\":" + info[3] + "}");
        }
        if (path.equals("/oauth/signout")) {
            sessions.remove(String.valueOf(cookie(request.getHeader("Cookie"), "npsso")));
            HttpUrl.Builder back = HttpUrl.get(String.valueOf(url.queryParameter("redirect_uri")).replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:", "https:")).newBuilder();
            back.addQueryParameter("cid", cid);
            if (url.queryParameter("state") != null) {
                back.addQueryParameter("state", url.queryParameter("state"));
            }
            String redirect = String.valueOf(url.queryParameter("redirect_uri"));
            return new MockResponse().setResponseCode(302)
                    .setHeader("Location", back.build().toString().replaceFirst("^https:", redirect.substring(0, redirect.indexOf(':') + 1)))
                    .addHeader("Set-Cookie", "npsso=; Max-Age=0; Path=/").addHeader("Set-Cookie", "dars=; Max-Age=0; Path=/");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An ID token signed (HS256) with a key of this run. */
    private String jwt(String payload) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        String signed = e.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + e.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return signed + "." + e.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith(name + "=")) {
                    return part.trim().substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return pair.substring(0, pair.indexOf(':'));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static MockResponse json(int status, String json) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json);
    }

    private static MockResponse error(int status, String error, String description) {
        return json(status, "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static MockResponse page(String html) {
        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>" + html + "</body></html>");
    }

    /** Starts on localhost at the port (0: any free one) and returns its base URL. */
    public String start(int port) throws IOException {
        server.start(port);
        return "https://localhost:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
