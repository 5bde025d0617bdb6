/*
 * Handles a redirect response that carries no code. It checks the cid, the error fields and the
 * state, then returns null to signal success. Its own static checkFragmentResponse hides the one
 * in ResponseHandler and maps error redirects to different exception codes.
 */
package auth.oauth;

import android.net.Uri;

import app.http.HttpResponse;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import auth.protocol.ParsedRedirect;
import auth.protocol.QueryAuthResponse;

public class RedirectCodeHandler extends ResponseHandler<String> {
    public RedirectCodeHandler(Uri uri, AuthRequestOption option) {
        super(uri, option);
    }

    /**
     * Parses the query string of the location. If an error is present, an error code gives
     * ErrorResponseException, an error that AuthUrls treats as recoverable gives RedirectException
     * code 5, and any other error gives code 4. With no error, the parsed redirect is returned.
     */
    protected static ParsedRedirect checkFragmentResponse(int statusCode, String location, Uri fragmentUri, String sessionState) throws RedirectException, ErrorResponseException {
        Uri parsedLocation = Uri.parse(location);
        ParsedRedirect redirect = new QueryAuthResponse(parsedLocation);
        if (redirect.hasError()) {
            String redirectUrl;
            try {
                if (redirect.hasErrorCode()) {
                    throw new ErrorResponseException(statusCode, redirect.getErrorCode(), redirect.getError(), redirect.getErrorDescription(null), sessionState);
                } else if (AuthUrls.isRecoverableError(redirect.getError())) {
                    redirectUrl = redirect.getErrorDescription(null);
                    throw new RedirectException(statusCode, redirect.getError(), redirectUrl, 5, sessionState);
                } else {
                    redirectUrl = redirect.getErrorDescription(null);
                    throw new RedirectException(statusCode, redirect.getError(), redirectUrl, 4, sessionState);
                }
            } catch (RedirectParseException e) {
                throw new RedirectException(statusCode, 4, sessionState);
            }
        }
        return redirect;
    }

    @Override
    protected String onSuccess(HttpResponse response, int statusCode, String body) throws RedirectException {
        throw new RedirectException(statusCode, 1);
    }

    @Override
    protected String onRedirect(HttpResponse response, int statusCode, String location, String body) throws RedirectException, ErrorResponseException {
        Uri parsedLocation = Uri.parse(location);
        String cid = parsedLocation.getQueryParameter("cid");
        if (getSessionState().equals(cid)) {
            // An unqualified static call from this class resolves to the version above, not to the
            // one in ResponseHandler.
            checkFragmentResponse(statusCode, location, getUri(), cid);
            String state = parsedLocation.getQueryParameter("state");
            if (!getOptions().getRequestState().equals(state)) {
                throw new RedirectException(statusCode, 1);
            }
            // Null is the success value: the caller gets no code, only the absence of an
            // exception.
            return null;
        }
        throw new RedirectException(statusCode, 1);
    }
}
