/*
 * Runs one SSO service operation and answers its caller. run calls execute, then finish on its
 * result. On an exception it logs it, lets onFailure clean up, and turns the final exception into
 * an error result through ResultFactory. The request id is added to the answer, and the tracker's
 * release decides whether the answer is still sent.
 */
package app.sso3;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.result2.IntentResult;
import app.result2.ResultFactory;
import app.util.Logger;

import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import callers.CallerTracker;

import policies.AccessPolicy;
import storage.TokenStore;

/**
 * One operation of the SSO service for a caller: it runs off the caller's binder thread and
 * answers through the caller's callback ("TnA" of the request): the operation's result, or the
 * error result its exception maps to.
 */
public abstract class SsoTask<T> {
    private final Context context;
    private final Bundle params;
    private final AccessPolicy policy;

    protected SsoTask(Context context, Bundle params, AccessPolicy policy) {
        this.context = context;
        this.params = params;
        this.policy = policy;
    }

    /** The operations that ask the server say so (the SSO grant also whether DARS is on); every task runs alike. */
    protected SsoTask(Context context, Bundle params, boolean network, AccessPolicy policy) {
        this(context, params, policy);
    }

    protected SsoTask(Context context, Bundle params, boolean network, AccessPolicy policy, boolean dars) {
        this(context, params, policy);
    }

    protected abstract Bundle execute(T service) throws Exception;

    /** A failed operation's own clean-up; it may replace the failure with its own. */
    protected abstract void onFailure(T service) throws Exception;

    protected Bundle finish(T service, Bundle result) {
        return result;
    }

    /** Whether the caller may be given the session cookies. */
    protected GrantCheck policy() {
        return policy.check();
    }

    /** The account the request names. */
    protected String accountDigest(Bundle request) {
        // Reads the key "pl1" as it stands; the result is null when the request lacks it.
        return request.getString("pl1");
    }

    /** A token operation failed: the account the caller named is no longer the stored one. */
    protected void fallback(Bundle request) {
        // A TokenStore is built on the task's context for this one removal; a request without the
        // key passes null as the digest.
        new TokenStore(context).removeAccount(accountDigest(request));
    }

    /** The answer that asks the caller to open the sign-in screen at the authorize page. */
    protected IntentResult buildIntentResult(String packageName, Uri authorizeUri, Uri redirectUri) {
        return ResultFactory.newIntentResult(params, packageName, redirectUri, authorizeUri);
    }

    /** Runs the operation and answers the caller, unless the request was released (canceled) before. */
    public void run(T service, CallerTracker<T> tracker, int requestId) {
        Bundle result;
        try {
            result = finish(service, execute(service));
        } catch (Exception e) {
            Logger.verboseWithThrowable("SsoTask", "execute", e);
            Exception failure = e;
            try {
                onFailure(service);
            } catch (Exception f) {
                // An exception from onFailure replaces the original one, so the caller's error
                // result describes the clean-up failure.
                failure = f;
            }
            result = ResultFactory.toErrorResult(context, failure).toBundle();
        }
        result.putInt("M8j", requestId);
        // The answer is sent only when release reports the request still open; a released request
        // gets no answer even though its work ran.
        if (tracker.release(requestId, false)) {
            SsoServiceResponse response = params.getParcelable("TnA");
            // A request whose "TnA" entry holds no response is run but never answered.
            if (response != null) {
                response.onResult(params, result);
            }
        }
    }
}
