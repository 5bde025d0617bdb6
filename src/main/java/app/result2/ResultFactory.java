/*
 * Builds success results for tokens, account info, intents and accounts, and builds ErrorResult
 * instances from exceptions. toErrorResult dispatches on the exception type: server errors may
 * first map their network cause, and network errors split into HTTP error responses, redirects and
 * wrapped SSL or IO failures. Anything else becomes an internal error. Every error path ends in
 * fillErrorResult, which sets the full reason code, plus the authenticator code and fatal flag
 * from CommonReasonCodeSpec. When given a Context it also sets a retryable flag from current
 * connectivity. A static table maps integer codes to the creators of five result types.
 */
package app.result2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.util.NetworkMonitor;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import auth.protocol.TokenResponse;
import errors.AuthException;
import errors.AuthNetworkException;
import errors.AuthServerException;
import errors.AuthWrappedException;
import errors.ErrorResponseException;
import errors.RedirectException;
import serialization.BundleSerializer;

import auth.oauth.TokenRequestInfo;

/** Creates result objects and maps exceptions to error results. */
@SuppressLint("UseSparseArrays")
public class ResultFactory {

    /**
     * EC_INTERNAL_ERROR is used directly as a full reason code. The other constants are subsystem
     * bases that CommonReasonCode.makeReasonCode combines with an error-specific type.
     */
    private static final int EC_INTERNAL_ERROR = -1895825153;
    private static final int EC_AUTHORIZE = -2146238464;
    private static final int EC_PROTOCOL = -2147287040;
    private static final int EC_REDIRECT = -2147352576;
    private static final int EC_AUTH_NETWORK = -2147418112;

    /**
     * Filled once in the static initializer at class load and not changed afterwards.
     */
    private final static HashMap<Integer, BaseResult.Creator<? extends BaseResult>> creatorsByCode;

    /**
     * The more specific checks come first. Any Throwable that matches none of them, including null
     * (instanceof is false for null), becomes an internal-error result.
     */
    public static ErrorResult toErrorResult(Context context, Throwable e) {
        if (e instanceof AuthServerException) {
            return authErrorResult(context, (AuthServerException) e);
        } else if (e instanceof AuthNetworkException) {
            return serviceErrorResult(context, (AuthNetworkException) e);
        } else if (e instanceof AuthException) {
            return intentErrorResult(context, (AuthException) e);
        } else {
            return newErrorResult(context, EC_INTERNAL_ERROR);
        }
    }

    public static ErrorResult newErrorResult(Context context, int errorCode) {
        ErrorResult r = new ErrorResult();
        fillErrorResult(context, r, errorCode);
        return r;
    }

    /**
     * Writes the given full code, then the authenticator code and the fatal flag from its spec
     * entry; a network-class spec gives fatal false. Exceptions from the connectivity check are
     * swallowed. The retryable key then stays unset, as it does when the context is null.
     */
    private static void fillErrorResult(Context context, ErrorResult r, int errorCode) {
        r.setCode(errorCode);
        CommonReasonCodeSpec ec = CommonReasonCodeSpec.lookupReasonCodeSpec(errorCode);
        r.setErrorCode(ec.getAuthenticatorErrorCode());
        r.setFatal(!ec.isNetworkError());

        if (context != null) {
            try {
                boolean retryable = NetworkMonitor.isConnected(context);
                r.setRetryable(retryable);
            } catch (Exception ignored) {
                // ignore this optional logic
            }
        }
    }

    /**
     * Maps IO exception subclasses to a small type number. ConnectException and
     * UnknownHostException share 4, and anything unlisted gets 255. For example, a
     * SocketTimeoutException under EC_AUTH_NETWORK becomes makeReasonCode(EC_AUTH_NETWORK, 2).
     */
    private static ErrorResult ioErrorResult(Context context, int subsystemCode, IOException e) {
        int errorType;
        if (e instanceof SocketTimeoutException) {
            errorType = 2;
        } else if (e instanceof ConnectException) {
            errorType = 4;
        } else if (e instanceof NoRouteToHostException) {
            errorType = 5;
        } else if (e instanceof UnknownHostException) {
            errorType = 4;
        } else {
            errorType = 255;
        }
        return newErrorResult(context, CommonReasonCode.makeReasonCode(subsystemCode, errorType));
    }

    /**
     * The four named classes are separate subclasses of SSLException, so the order of the checks
     * does not change the result. Any other SSLException gets 32.
     */
    private static ErrorResult sslErrorResult(Context context, int subsystemCode, SSLException e) {
        int errorType;
        if (e instanceof SSLProtocolException) {
            errorType = 36;
        } else if (e instanceof SSLPeerUnverifiedException) {
            errorType = 35;
        } else if (e instanceof SSLKeyException) {
            errorType = 34;
        } else if (e instanceof SSLHandshakeException) {
            errorType = 33;
        } else {
            errorType = 32;
        }
        return newErrorResult(context, CommonReasonCode.makeReasonCode(subsystemCode, errorType));
    }

    /**
     * When the server error wraps a network error, the result first picks up any response details
     * through serviceErrorResult. fillErrorResult then overwrites the code, authenticator code and
     * fatal flag with the authorization-based code and keeps those details.
     */
    private static ErrorResult authErrorResult(Context context, AuthServerException e) {
        Throwable cause = e.getCause();
        ErrorResult r;
        if (cause instanceof AuthNetworkException) {
            r = serviceErrorResult(context, ((AuthNetworkException) cause));
        } else {
            r = new ErrorResult();
        }

        // The server's own error code becomes the type part under EC_AUTHORIZE; for example, code
        // 7 gives makeReasonCode(EC_AUTHORIZE, 7).
        int errorType = e.getErrorCode();
        int errorCode = CommonReasonCode.makeReasonCode(EC_AUTHORIZE, errorType);

        fillErrorResult(context, r, errorCode);

        return r;
    }

    /**
     * The exception's code is used unchanged as the full reason code, with no subsystem
     * combination.
     */
    private static ErrorResult intentErrorResult(Context context, AuthException e) {
        return newErrorResult(context, e.getErrorCode());
    }

    /**
     * Only ErrorResponseException and RedirectException carry details that are copied into the
     * result. An AuthWrappedException is classified by its cause. Any other network error, or a
     * wrapped cause that is neither SSL nor IO, falls through to the internal-error result.
     */
    private static ErrorResult serviceErrorResult(Context context, AuthNetworkException e) {
        ErrorResult r = new ErrorResult();

        if (e instanceof ErrorResponseException) {
            ErrorResponseException errorResponse = (ErrorResponseException) e;

            // The HTTP status is the type part; for example, a 503 response gives
            // makeReasonCode(EC_PROTOCOL, 503).
            int errorCode = CommonReasonCode.makeReasonCode(EC_PROTOCOL, errorResponse.getHttpCode());

            r.setHttpCode(errorResponse.getHttpCode());
            r.setErrorUrl(errorResponse.getErrorUrl());
            r.setErrorMessage(errorResponse.getErrorMessage());
            r.setRetryCount(errorResponse.getRetryCount());
            r.setErrorSource(errorResponse.getErrorSource());

            // The detail setters run before this call, and fillErrorResult touches only the code,
            // authenticator code, fatal and retryable fields, so the details survive.
            fillErrorResult(context, r, errorCode);

            return r;
        } else if (e instanceof RedirectException) {
            RedirectException redirectException = (RedirectException) e;

            // The redirect's own code is the type part; unlike the error-response branch, no HTTP
            // status is recorded.
            int errorSubType = redirectException.getErrorCode();
            int errorCode = CommonReasonCode.makeReasonCode(EC_REDIRECT, errorSubType);

            r.setRetryCount(redirectException.getRetryCount());
            r.setErrorUrl(redirectException.getErrorUrl());
            r.setErrorMessage(redirectException.getErrorMessage());
            r.setErrorSource(redirectException.getErrorSource());

            fillErrorResult(context, r, errorCode);

            return r;
        } else if (e instanceof AuthWrappedException) {
            Throwable wrappedException = e.getCause();
            // SSLException extends IOException, so it must be tested first, or every SSL failure
            // would take the IO branch and get an IO type.
            if (wrappedException instanceof SSLException) {
                return sslErrorResult(context, EC_AUTH_NETWORK, (SSLException) wrappedException);
            } else if (wrappedException instanceof IOException) {
                return ioErrorResult(context, EC_AUTH_NETWORK, (IOException) wrappedException);
            }
        }

        return newErrorResult(context, EC_INTERNAL_ERROR);
    }

    /**
     * Success results use code 0. Extras are stored only when non-null, so otherwise getExtras
     * returns null and toBundle skips the nested bundle.
     */
    public static AccountTokenResult newAccountAuthResult(String authToken, HashMap<String, ArrayList<Object>> map) {

        AccountTokenResult response = new AccountTokenResult();
        response.setCode(0);
        response.setAuthToken(authToken);
        if (map != null)
            response.setExtras(map);

        return response;
    }

    /**
     * copyFrom fills the response-derived fields, accepting a null response by clearing them. The
     * request info then supplies the package name and auth token, so info must be non-null or this
     * throws NullPointerException.
     */
    public static TokenResult newTokenResult(TokenResponse response, TokenRequestInfo info, HashMap<String, ArrayList<Object>> customTokenParams) {
        TokenResult result = new TokenResult();
        result.setCode(0);
        result.copyFrom(response);
        result.setPackageName(info.refreshToken);
        result.setAuthToken(info.accessToken);
        if (customTokenParams != null)
            result.setExtras(customTokenParams);
        return result;
    }

    public static AccountInfoResult newAccountInfoResult(String accountType, String authority,
                                                         String displayName, String canonicalPackageName) {
        AccountInfoResult r = new AccountInfoResult();
        r.setCode(0);
        r.setAccountType(accountType);
        r.setAuthority(authority);
        r.setDisplayName(displayName);
        r.setPackageName(canonicalPackageName);

        return r;
    }

    public static AuthTokenResult newAuthTokenResult(String token) {
        AuthTokenResult r = new AuthTokenResult();
        r.setCode(0);
        r.setAuthToken(token);
        return r;
    }

    /**
     * No code is set, so the bundle carries a code only if buildIntent fails. intentOptions must
     * be non-null: the action is read from its androidPackageName string and the flags through
     * BundleSerializer.
     */
    public static IntentResult newIntentResult(Bundle intentOptions, String callerPackageName, Uri fallbackUri, Uri dataUri) {
        IntentResult r = new IntentResult();

        r.setPackageName(callerPackageName);
        r.setFallbackUri(fallbackUri);
        r.setDataUri(dataUri);

        r.setAction(intentOptions.getString("androidPackageName"));
        r.setFlags(BundleSerializer.readFlags(intentOptions));

        return r;
    }

    public static AccountResult newAccountResult(String accountType, String accountName) {
        AccountResult r = new AccountResult();
        r.setCode(0);
        r.setAccountType(accountType);
        r.setAccountName(accountName);
        return r;
    }

    static {
        // Runs once at class load and registers codes 1 to 4 for success types and 100 for errors.
        creatorsByCode = new HashMap<>();

        creatorsByCode.put(1, AuthTokenResult.CREATOR);
        creatorsByCode.put(2, IntentResult.CREATOR);
        creatorsByCode.put(3, TokenResult.CREATOR);
        creatorsByCode.put(4, AccountInfoResult.CREATOR);

        creatorsByCode.put(100, ErrorResult.CREATOR);
    }
}
