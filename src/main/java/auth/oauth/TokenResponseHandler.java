/*
 * Turns a 200 JSON token response into a TokenResponse, converting each lifetime given in seconds
 * into an absolute time in epoch milliseconds. Any redirect fails with code 3.
 */
package auth.oauth;

import android.net.Uri;
import android.text.TextUtils;

import app.http.HttpResponse;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import auth.protocol.JsonAuthResponse;
import auth.protocol.Jwt;
import auth.protocol.ParsedRedirect;
import auth.protocol.TokenResponse;

import java.util.Date;

public class TokenResponseHandler extends ResponseHandler<TokenResponse> {
    public TokenResponseHandler(Uri uri, AuthRequestOption option) {
        super(uri, option);
    }

    @Override
    protected TokenResponse onSuccess(HttpResponse response, int statusCode, String body) throws RedirectException, ErrorResponseException {
        ParsedRedirect redirect = parseJsonResponse(statusCode, response, body, getSessionState());
        try {
            TokenResponse tr = new TokenResponse();
            tr.accessToken = redirect.getAccessToken();
            tr.tokenType = redirect.getTokenType();
            tr.expiresIn = redirect.getExpiresIn();
            long time = new Date().getTime();
            int intValue = tr.expiresIn.intValue();
            // The multiplication is done in long: an expiresIn of 3600 read at time t gives t +
            // 3,600,000, and large values cannot overflow an int.
            tr.expiresAt = time + (intValue * 1000L);
            String token = redirect.getIdToken();
            // The ID token payload is parsed on every path, even when its jti value is not used.
            Jwt token2 = Jwt.parse(token);
            JsonAuthResponse parsedToken = new JsonAuthResponse(token2.getPayload(), getSessionState());
            String tokenJti;
            String tokenFormat = (String) getOptions().getExtraParams().get("token_format");
            // When the option's extra parameters hold token_format jwt, tokenId is the whole ID
            // token. Otherwise it is the payload's jti value.
            if (!TextUtils.isEmpty(tokenFormat) && tokenFormat.equals("jwt")) {
                tokenJti = token;
            } else {
                tokenJti = (String) parsedToken.getValue("jti");
            }
            tr.tokenId = tokenJti;
            tr.idToken = token;
            tr.correlationId = getSessionState();
            tr.scope = redirect.getScope();
            token = redirect.getSessionToken();
            // The session token and its expiry are set only when the response carries a non-empty
            // session token.
            if (!TextUtils.isEmpty(token)) {
                tr.sessionToken = token;
                tr.sessionTokenExpiresAt = new Date().getTime() + (redirect.getSessionTokenExpiresIn() * 1000L);
            }
            tr.refreshToken = redirect.getRefreshToken(null);
            if (tr.refreshToken != null) {
                // A missing refresh-token lifetime defaults to 0, so refreshTokenExpiresAt equals
                // the current time.
                tr.refreshTokenExpiresIn = redirect.getRefreshTokenExpiresIn((int) 0);
                tr.refreshTokenExpiresAt = new Date().getTime() + (tr.refreshTokenExpiresIn.intValue() * 1000L);
            }
            return tr;
        } catch (RedirectParseException e) {
            throw new RedirectException(statusCode, 1, e, getSessionState());
        }
    }

    @Override
    protected TokenResponse onRedirect(HttpResponse response, int statusCode, String location, String body) throws RedirectException {
        throw new RedirectException(statusCode, 3);
    }
}
