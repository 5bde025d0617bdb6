/*
 * Builds the HTTP requests of the token flow: a GET to the authorization endpoint for a code, a
 * GET to the same base URL with nothing added, and form-encoded POSTs that trade an authorization
 * code, a cookie or a refresh token for tokens. Each builder takes the client id, secret, redirect
 * URI and scope from AccountInfo and the rest from AuthRequestOption. Each adds the correlation
 * header when the option holds an id and ends with AuthUrls.applyOptions. Cookies, codes, refresh
 * tokens and dars are logged only as ***.
 */
package auth.oauth;

import android.net.Uri;
import android.text.TextUtils;

import app.http.Header;
import app.http.HttpRequest;
import app.http.HttpUtils;
import app.http.request.GetRequest;
import app.http.request.PostRequest;
import app.util.Logger;
import auth.protocol.AccountInfo;
import auth.protocol.AuthorizationUrlBuilder;
import auth.protocol.FormParameterBuilder;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class OAuthRequestFactory {
    /**
     * One shared SecureRandom supplies the request state whenever the caller gave none.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    public static HttpRequest buildAuthorizationCodeRequest(Uri authBaseUrl, AccountInfo accountInfo, AuthRequestOption option, String cookie) {
        Logger.debugWithSource(OAuthRequestFactory.class, "buildRequestForAuthorizationCode:uri=[%s],info=[%s],option=[%s],cookie=[%s]", authBaseUrl, accountInfo, option, "***");
        AuthorizationRequestBuilder builder = new AuthorizationRequestBuilder(authBaseUrl);
        // Every option header becomes a query parameter, including any state entry, which is why a
        // state the caller supplied is not set again below.
        builder.addParameters(option.getHeaders());
        builder.setResponseType("code");
        builder.setOAuthClientId(accountInfo.getClientId());
        builder.setOAuthRedirectUri(accountInfo.getRedirectUri());
        builder.setOAuthScope(accountInfo.getScope());
        builder.setServiceEntity(option.getClientId());
        builder.setPrompt("none");
        String state = (String) option.getHeaders().get("state");
        // For example, with no state header and nextInt returning -42, the URL gets state=-42 and
        // the option records -42.
        if (TextUtils.isEmpty(state)) {
            state = String.valueOf(STATE_RANDOM.nextInt());
            builder.setState(state);
        }
        // The state is recorded on the option so the redirect handlers can require the returned
        // state query parameter to equal it.
        option.setRequestState(state);
        String redirectUri = option.getRedirectUri();
        // The option's redirectUri holds the correlation id. It is sent here as the cid parameter
        // and, further down, as a header.
        if (!TextUtils.isEmpty(redirectUri)) {
            builder.setClientId(redirectUri);
        }
        String scope = option.getScope();
        if (!TextUtils.isEmpty(scope)) {
            builder.setDuid(scope);
        }
        String authVersion = option.getState();
        if (!TextUtils.isEmpty(authVersion)) {
            builder.setAuthVersion(authVersion);
        }
        GetRequest request = new GetRequest(builder.build().toString());
        // The cookie is sent unchanged as the Cookie header and appears only masked in the log.
        request.putHeader("Cookie", cookie);
        if (!TextUtils.isEmpty(option.getRedirectUri())) {
            request.addHeader(new Header("X-Psn-Correlation-Id", option.getRedirectUri()));
        }
        AuthUrls.applyOptions(request, option);
        return request;
    }

    public static HttpRequest buildExpiresByCookieRequest(Uri authBaseUrl) {
        Logger.debugWithSource(OAuthRequestFactory.class, "buildRequestForExpiresByCookie:uri=[%s]", authBaseUrl);
        // No parameters are added, so the URL is whatever the builder produces from the base URL
        // alone.
        AuthorizationUrlBuilder builder = new AuthorizationRequestBuilder(authBaseUrl);
        return new GetRequest(builder.build().toString());
    }

    public static HttpRequest buildTokenByAuthorizationCodeRequest(Uri tokenUrl, AccountInfo accountInfo, AuthRequestOption option, String code) throws UnsupportedEncodingException {
        Logger.debugWithSource(OAuthRequestFactory.class, "buildRequestForTokenByAuthorizationCode:uri=[%s],info=[%s],option=[%s],grantCode=[%s]", tokenUrl, accountInfo, option, "***");
        FormParameterBuilder builder = new TokenRequestBuilder();
        // A token_format from the extra parameters is offered first and then jwt is set.
        // TokenResponseHandler decides how to fill tokenId from the extra-parameter value, not
        // from this body.
        builder.addParameterFrom(option.getExtraParams(), "token_format");
        builder.setTokenFormat("jwt");
        builder.setGrantType("authorization_code");
        builder.setRedirectUri(accountInfo.getRedirectUri());
        builder.setCode(code);
        // The correlation id is set on the form builder as well as sent as a header.
        if (!TextUtils.isEmpty(option.getRedirectUri())) {
            builder.setCorrelationId(option.getRedirectUri());
        }
        PostRequest request = new PostRequest(tokenUrl.toString());
        request.setBody(builder.encode("UTF-8"));
        // The client id and secret are passed to HttpUtils.basicAuthHeader and sent as a header,
        // not in the form body.
        request.addHeader(HttpUtils.basicAuthHeader(accountInfo.getClientId(), accountInfo.getClientSecret()));
        if (!TextUtils.isEmpty(option.getRedirectUri())) {
            request.addHeader(new Header("X-Psn-Correlation-Id", option.getRedirectUri()));
        }
        AuthUrls.applyOptions(request, option);
        return request;
    }

    public static HttpRequest buildTokenByCookieRequest(Uri tokenUrl, AccountInfo accountInfo, AuthRequestOption option, String cookie, String dars) throws UnsupportedEncodingException {
        // Both log branches mask the cookie and dars; they differ only in whether dars appears in
        // the message.
        if (TextUtils.isEmpty(dars)) {
            Logger.debugWithSource(OAuthRequestFactory.class, "buildRequestForTokenByCookie:uri=[%s],info=[%s],option=[%s],cookie=[%s]", tokenUrl, accountInfo, option, "***");
        } else {
            Logger.debugWithSource(OAuthRequestFactory.class, "buildRequestForTokenByCookie:uri=[%s],info=[%s],option=[%s],cookie=[%s], dars=[%s]", tokenUrl, accountInfo, option, "***", "***");
        }
        TokenRequestBuilder builder = new TokenRequestBuilder();
        builder.addParameterFrom(option.getExtraParams(), "token_format");
        builder.setTokenFormat("jwt");
        builder.setGrantType("sso_token");
        // The cookie value is passed to setSsoToken under the sso_token grant type.
        builder.setSsoToken(cookie);
        // dars is optional and is left out of the body when it is null or empty.
        if (!TextUtils.isEmpty(dars)) {
            builder.setDars(dars);
        }
        builder.setScope(accountInfo.getScope());
        builder.setServiceEntity(option.getClientId());
        // As in the authorization request, the option's scope is sent as duid while the OAuth
        // scope comes from AccountInfo.
        String scope = option.getScope();
        if (!TextUtils.isEmpty(scope)) {
            builder.setDuid(scope);
        }
        PostRequest request = new PostRequest(tokenUrl.toString());
        request.setBody(builder.encode("UTF-8"));
        request.addHeader(HttpUtils.basicAuthHeader(accountInfo.getClientId(), accountInfo.getClientSecret()));
        if (!TextUtils.isEmpty(option.getRedirectUri())) {
            request.addHeader(new Header("X-Psn-Correlation-Id", option.getRedirectUri()));
        }
        AuthUrls.applyOptions(request, option);
        return request;
    }

    /**
     * The refresh body carries no duid, service entity or correlation field. Any correlation id
     * travels only in the header.
     */
    public static HttpRequest buildRefreshTokenRequest(Uri tokenUrl, AccountInfo accountInfo, AuthRequestOption option, String refreshToken) throws UnsupportedEncodingException {
        Logger.debugWithSource(OAuthRequestFactory.class, "buildRefreshTokenRequest:uri=[%s],info=[%s],option=[%s],refresh_token=[%s]", tokenUrl, accountInfo, option, "***");
        FormParameterBuilder builder = new TokenRequestBuilder();
        builder.addParameterFrom(option.getExtraParams(), "token_format");
        builder.setTokenFormat("jwt");
        builder.setGrantType("refresh_token");
        builder.setScope(accountInfo.getScope());
        builder.setRefreshToken(refreshToken);
        PostRequest request = new PostRequest(tokenUrl.toString());
        request.setBody(builder.encode("UTF-8"));
        request.addHeader(HttpUtils.basicAuthHeader(accountInfo.getClientId(), accountInfo.getClientSecret()));
        if (!TextUtils.isEmpty(option.getRedirectUri())) {
            request.addHeader(new Header("X-Psn-Correlation-Id", option.getRedirectUri()));
        }
        AuthUrls.applyOptions(request, option);
        return request;
    }
}
