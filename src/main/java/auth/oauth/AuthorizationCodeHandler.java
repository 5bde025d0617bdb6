/*
 * Handles the response to an authorization-code request. A 200 is rejected, and a redirect yields
 * the code query parameter once its cid and state match what the request sent.
 */
package auth.oauth;

import android.net.Uri;

import app.http.HttpResponse;
import errors.ErrorResponseException;
import errors.RedirectException;

public class AuthorizationCodeHandler extends ResponseHandler<String> {
    public AuthorizationCodeHandler(Uri uri, AuthRequestOption option) {
        super(uri, option);
    }

    @Override
    protected String onSuccess(HttpResponse response, int statusCode, String body) throws RedirectException {
        throw new RedirectException(statusCode, 1);
    }

    @Override
    protected String onRedirect(HttpResponse response, int statusCode, String location, String body) throws RedirectException, ErrorResponseException {
        Uri parsedLocation = Uri.parse(location);
        String cid = parsedLocation.getQueryParameter("cid");
        // handle set the session state from the response's correlation header, so a cid that is
        // missing or different fails with code 1.
        if (getSessionState().equals(cid)) {
            ResponseHandler.checkFragmentResponse(statusCode, location, parsedLocation, getSessionState());
            String state = parsedLocation.getQueryParameter("state");
            if (getOptions().getRequestState().equals(state)) {
                // For a Location of ...?cid=abc&state=7&code=XYZ, with session abc and request
                // state 7, this returns XYZ. If the code parameter is absent it returns null.
                return parsedLocation.getQueryParameter("code");
            }
            throw new RedirectException(statusCode, 1);
        }
        throw new RedirectException(statusCode, 1);
    }
}
