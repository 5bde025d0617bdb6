/*
 * A base HTTP response handler for the auth flow. handle first requires a correlation id header
 * and checks it against any id already on the option. It then stores the id as session state and
 * on the option, reads the body, and dispatches by status: 200 goes to onSuccess, 301 or 302 to
 * onRedirect, and anything else to handleOtherStatus. Subclasses supply the two hooks.
 */
package auth.oauth;

import android.net.Uri;
import android.text.TextUtils;

import app.http.HttpException;
import app.http.Header;
import app.http.HttpResponse;
import app.http.HttpUtils;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import auth.protocol.FragmentAuthResponse;
import auth.protocol.JsonAuthResponse;
import auth.protocol.ParsedRedirect;
import auth.protocol.QueryAuthResponse;
import auth.protocol.RedirectUtils;

import java.io.IOException;

public abstract class ResponseHandler<T> implements app.http.ResponseHandler<T> {
    private final Uri uri;
    /**
     * Null until handle runs; the hooks read it, so they give meaningful results only when called
     * through handle.
     */
    private String sessionState;
    private final AuthRequestOption options;

    protected abstract T onSuccess(HttpResponse response, int statusCode, String body) throws RedirectException, ErrorResponseException;

    protected abstract T onRedirect(HttpResponse response, int statusCode, String location, String body) throws RedirectException, ErrorResponseException;

    ResponseHandler(Uri uri, AuthRequestOption option) {
        this.uri = uri;
        this.options = option;
    }

    protected static ParsedRedirect checkFragmentResponse(int statusCode, String location, Uri fragmentUri, String sessionState) throws RedirectException, ErrorResponseException {
        Uri parsedLocation = Uri.parse(location);
        ParsedRedirect redirect;
        if (TextUtils.isEmpty(parsedLocation.getFragment())) {
            redirect = new QueryAuthResponse(fragmentUri);
        } else {
            redirect = new FragmentAuthResponse(fragmentUri);
        }
        RedirectUtils.checkError(redirect, statusCode, sessionState);
        return redirect;
    }

    /**
     * Only a Content-Type that contains application/json is parsed. A missing header, an empty
     * value or any other type fails with code 1.
     */
    protected static JsonAuthResponse parseJsonResponse(int statusCode, HttpResponse response, String body, String sessionState) throws RedirectException, ErrorResponseException {
        Header header = response.getHeader("Content-Type");
        if (header == null) {
            throw new RedirectException(statusCode, 1);
        }

        String value = header.getText();
        if (!TextUtils.isEmpty(value)) {
            if (value.contains("application/json")) {
                try {
                    JsonAuthResponse redirect = new JsonAuthResponse(body, sessionState);
                    RedirectUtils.checkError(redirect, statusCode, sessionState);
                    return redirect;
                } catch (RedirectParseException e) {
                    // JSON that cannot be parsed is mapped by status: below 400 it gives code 1,
                    // and 400 or above gives code 4, so malformed JSON on a 500 gives 4.
                    if (statusCode < 400) {
                        throw new RedirectException(statusCode, 1, e, sessionState);
                    }
                    throw new RedirectException(statusCode, 4, e, sessionState);
                }
            }
        }
        throw new RedirectException(statusCode, 1);
    }

    protected static String requireCorrelationId(int statusCode, HttpResponse response) throws RedirectException {
        Header header = response.getHeader("X-Psn-Correlation-Id");
        // A missing header and an empty header value are both rejected with code 1.
        if (header == null || TextUtils.isEmpty(header.getText())) {
            throw new RedirectException(statusCode, 1);
        }
        return header.getText();
    }

    @Override
    public T handle(HttpResponse response) throws IOException {
        try {
            int statusCode = response.getStatusCode();
            String cid = requireCorrelationId(statusCode, response);
            // A correlation id already known must match the one in the response.
            if (!TextUtils.isEmpty(getOptions().getRedirectUri())) {
                if (!cid.equals(getOptions().getRedirectUri())) {
                    throw new RedirectException(statusCode, 1);
                }
            }
            // The id is stored before dispatch so the hooks can compare against it. Writing it to
            // the option makes the next request built from this option send the same id, which the
            // next response must then match.
            this.sessionState = cid;
            getOptions().setRedirectUri(cid);
            // The body is read for every status before dispatch, so each hook receives it as a
            // string.
            String body = HttpUtils.readBody(response.getBody());
            if (statusCode == 200) {
                return onSuccess(response, statusCode, body);
            } else if (statusCode == 302 || statusCode == 301) {
                Header locationHeader = response.getHeader("Location");
                // A 301 or 302 with no Location header fails with code 1.
                if (locationHeader != null) {
                    return onRedirect(response, statusCode, locationHeader.getText(), body);
                }
                throw new RedirectException(statusCode, 1, getSessionState());
            } else {
                return handleOtherStatus(response, statusCode, body);
            }
        } catch (RedirectException e) {
            // Both exception kinds leave handle wrapped in HttpException, so callers see a single
            // exception type.
            throw new HttpException(e);
        } catch (ErrorResponseException e2) {
            throw new HttpException(e2);
        }
    }

    protected String getSessionState() {
        return this.sessionState;
    }

    protected AuthRequestOption getOptions() {
        return this.options;
    }

    protected Uri getUri() {
        return this.uri;
    }

    /**
     * Every other status fails. A non-JSON body fails with code 1 inside parseJsonResponse, any
     * error found in the JSON surfaces there, and otherwise code 4 is thrown with the session
     * state.
     */
    protected T handleOtherStatus(HttpResponse response, int statusCode, String body) throws RedirectException, ErrorResponseException {
        parseJsonResponse(statusCode, response, body, getSessionState());
        throw new RedirectException(statusCode, 4, getSessionState());
    }
}
