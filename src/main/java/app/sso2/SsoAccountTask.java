package app.sso2;

import session.AccountSession;
import app.future.AccountManagerFutureTask;
import authflow.AuthFlow;
import app.util.Logger;
import app.util.NetworkMonitor;
import server.SsoServerException;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

/**
 * Account task that also reports its outcome to an AuthFlow and closes the service session
 * when the task ends, whether it succeeds or fails.
 */
public abstract class SsoAccountTask<V> extends AccountManagerFutureTask<V> {

    private static final String TAG = "b";

    private final AuthFlow flowController;
    private final SsoServiceClient client;

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param accountServiceIntent the account service intent.
     * @param accountManagerCallback the original request callback.
     * @param handler the handler to be used for receiving the callback messages.
     * @param controller the completion controller.
     */
    private final Context context;

    public SsoAccountTask(Context context, Intent accountServiceIntent,
            AccountManagerCallback<V> accountManagerCallback,
            Handler handler, AuthFlow controller) {
        super(accountManagerCallback, handler);

        this.context = context;
        this.flowController = controller;

        // One service client per task; its session is closed in both postExecute paths.
        this.client = new SsoServiceClient(context, accountServiceIntent);
    }

    private void reportError(Exception e) {

        // If the AA flow is complete, no error needs to be reported.
        if (!getFlowController().isEntered()) {
            return;
        }

        // Convert to the error bundle.
        Bundle errorBundle = getFlowController().errorToBundle(e);

        // Notify the error.
        getFlowController().finish(errorBundle);
    }

    private void reportResult(V result) {

        if (!getFlowController().isEntered()) {
            return;
        }

        // Non-Bundle results, including null, are sent as a null result.
        if (result instanceof Bundle) {
            getFlowController().finish((Bundle) result);
        } else {
            getFlowController().finish(null);
        }

    }

    @Override
    protected void handleResponse(int responseCode, String errorOrRedirectMessage)
            throws AuthenticatorException, OperationCanceledException, IOException {

        // Response code 4 means the AA flow has been cancelled.
        if (responseCode == 4) {
            // Cancellation is thrown here, before the superclass sees the code.
            throw new OperationCanceledException();
        }

        super.handleResponse(responseCode, errorOrRedirectMessage);
    }

    @Override
    public V postExecuteWithError(AccountSession future, Exception e) throws Exception {

        Logger.verboseWithThrowable(TAG, "postExecute", e);

        V result;

        try {
            result = super.postExecuteWithError(future, e);
            reportResult(result);
        } catch (final Exception ex) {
            // The flow is told about the error first, then the same exception is rethrown to the
            // caller.
            reportError(ex);
            throw ex;
        } finally {
            // Runs on success and on failure alike.
            client.getClient().close();
        }

        return result;
    }

    @Override
    public V postExecuteWithResult(AccountSession future, V bundle) {

        Logger.verbose(TAG, "postExecute");

        try {

            // Only logs; the result is returned regardless of flow state.
            if (getFlowController().isEntered()) {
                Logger.verbose(TAG, "The AA flow is not completed.");
            }

            return super.postExecuteWithResult(future, bundle);
        } finally {
            client.getClient().close();
        }
    }

    /**
     * Returns the completion controller.
     *
     * @return the completion controller.
     */
    public AuthFlow getFlowController() {
        return flowController;
    }

    /**
     * Returns the service client.
     *
     * @return the service client.
     */
    public SsoServiceClient getServiceClient() {
        return client;
    }

    /** Errors are worth a retry only while the device is online (as ErrorResult's retryable). */
    protected boolean shouldRetry() {
        return NetworkMonitor.isConnected(context);
    }

    /** The SSO service's error answer is the task's result bundle. */
    protected Bundle handleServerError(SsoServerException e, Activity activity) {
        return e.getExtras();
    }

}
