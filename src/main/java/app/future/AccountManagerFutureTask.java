/*
 * Adapts Task's life cycle to AccountManager's callback style. checkState, perform, onSuccess and
 * onFailure each forward to the abstract step a subclass writes, and onDone delivers the finished
 * future. verifyResponse and handleResponse turn a failed result Bundle into the exceptions
 * AccountManager callers expect, for subclasses to call on a server answer. The callback and
 * handler are fixed at construction and read only in onDone.
 */
package app.future;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

import server.SsoServerException;

import session.AccountSession;

import task.Task;

/**
 * A delegate task in AccountManager's form: validate, doInBackground, then processResult or
 * processError; the caller's callback gets the future on its handler once it has ended.
 */
public abstract class AccountManagerFutureTask<V> extends Task<V> {
    private final AccountManagerCallback<V> callback;
    private final Handler handler;

    public AccountManagerFutureTask(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    protected abstract void validate(AccountSession session) throws Exception;

    protected abstract V doInBackground(AccountSession session) throws Exception;

    protected abstract V processResult(AccountSession session, V result);

    protected abstract V processError(AccountSession session, Exception error) throws Exception;

    /**
     * onSuccess and onFailure go through postExecuteWithResult and postExecuteWithError.
     * Overriding either one changes the outcome of every success or failure before processResult
     * or processError sees it.
     */
    public V postExecuteWithResult(AccountSession session, V result) {
        return processResult(session, result);
    }

    public V postExecuteWithError(AccountSession session, Exception error) throws Exception {
        return processError(session, error);
    }

    /**
     * A result that is not a success ("booleanResult" false: an error or an Intent to show) ends
     * the task: AccountManager's error code first picks its exception, else SsoServerException.
     */
    protected void verifyResponse(Bundle result) throws AuthenticatorException, OperationCanceledException, IOException {
        // Bundle.getBoolean gives false for a missing key, so a Bundle without "booleanResult"
        // also counts as a failure.
        if (!result.getBoolean("booleanResult")) {
            if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
                // handleResponse throws only for the three codes it maps. Any other code falls
                // through to the SsoServerException below, which carries the whole Bundle.
                handleResponse(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE));
            }
            throw new SsoServerException(result);
        }
    }

    protected void handleResponse(int responseCode, String errorOrRedirectMessage)
            throws AuthenticatorException, OperationCanceledException, IOException {
        // Returns normally for any code not listed, leaving the caller to decide; the message
        // becomes the thrown exception's text.
        switch (responseCode) {
            case AccountManager.ERROR_CODE_NETWORK_ERROR:
                throw new IOException(errorOrRedirectMessage);
            case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
                throw new UnsupportedOperationException(errorOrRedirectMessage);
            case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                throw new IllegalArgumentException(errorOrRedirectMessage);
        }
    }

    @Override
    protected void checkState(AccountSession session) throws Exception {
        validate(session);
    }

    @Override
    protected V perform(AccountSession session) throws Exception {
        return doInBackground(session);
    }

    @Override
    protected V onSuccess(AccountSession session, V result) {
        return postExecuteWithResult(session, result);
    }

    @Override
    protected V onFailure(AccountSession session, Exception error) throws Exception {
        return postExecuteWithError(session, error);
    }

    @Override
    protected void onDone(final AccountManagerFuture<V> future) {
        // With no callback there is nobody to tell, so nothing runs.
        if (callback == null) {
            return;
        }
        // With no handler, the callback runs at once on the thread that ended the task. With a
        // handler, it is posted to that handler's looper and runs later.
        if (handler == null) {
            callback.run(future);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        });
    }
}
