/*
 * Static checks on a parsed answer before its fields are used: checkError throws when the answer
 * carries an error, and the two extract methods run it first and then return an optional field.
 * parse chooses the fragment or the query reader for a redirect URI.
 */
package auth.protocol;

import android.net.Uri;
import android.text.TextUtils;

import auth.oauth.AuthUrls;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;

/**
 * Checks of a parsed server answer.
 */
public final class RedirectUtils {
    private RedirectUtils() {
    }

    /**
     * Throws when the answer is an error: ErrorResponseException when it has an error code, else
     * RedirectException with code 5 for an error the user can resolve, 4 for any other.
     */
    public static void checkError(ParsedRedirect redirect, int statusCode, String sessionState) throws RedirectException, ErrorResponseException {
        if (!redirect.hasError()) {
            return;
        }
        try {
            if (redirect.hasErrorCode()) {
                // An error code takes precedence over a plain error: the error text is passed only
                // when present, so an answer carrying just error_code still becomes
                // ErrorResponseException.
                throw new ErrorResponseException(statusCode, redirect.getErrorCode(), redirect.has("error") ? redirect.getError() : null, redirect.getErrorDescription(null), sessionState);
            }
            String error = redirect.getError();
            int code = AuthUrls.isRecoverableError(error) ? 5 : 4;
            throw new RedirectException(statusCode, error, redirect.getErrorDescription(null), code, sessionState);
        } catch (RedirectParseException e) {
            // Any unreadable error field, such as an error_code of "x" or an empty error, becomes
            // RedirectException with code 4 and the parse failure as cause.
            throw new RedirectException(statusCode, 4, e, sessionState);
        }
    }

    /** The redirect a sign-in screen returned: its fragment when it has one, else its query. */
    public static ParsedRedirect parse(Uri uri) {
        return TextUtils.isEmpty(uri.getFragment()) ? new QueryAuthResponse(uri) : new FragmentAuthResponse(uri);
    }

    /** The client id ("cid") the server sent back with the redirect; an error answer throws. */
    public static String getRedirectUri(ParsedRedirect redirect, int statusCode) throws RedirectException, ErrorResponseException {
        checkError(redirect, statusCode, null);
        // Null when cid is absent or empty, since opt never throws.
        return redirect.opt("cid");
    }

    /** The state the server sent back with the redirect; an error answer throws. */
    public static String extractState(ParsedRedirect redirect, int statusCode) throws RedirectException, ErrorResponseException {
        checkError(redirect, statusCode, null);
        // Null when state is absent or empty.
        return redirect.opt("state");
    }
}
