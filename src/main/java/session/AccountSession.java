/*
 * Holds the current AccountState together with the callback to notify.
 */
package session;

import android.os.Bundle;

import auth.ui.Authenticator;

import sso.SsoCallbackWrapper;

import state.AccountState;

/**
 * A delegate's sign-in state; each change is reported to the delegate's callback with the data
 * handed with it.
 */
public class AccountSession {
    private final SsoCallbackWrapper callback;
    /**
     * volatile, so getState on any thread sees the latest write.
     */
    private volatile AccountState state;

    public AccountSession(AccountState state, SsoCallbackWrapper callback) {
        this.state = state;
        this.callback = callback;
    }

    public AccountState getState() {
        return state;
    }

    public void setState(AccountState newState, Bundle data) {
        AccountState old = state;
        state = newState;
        // A move to the same state stays silent. Every real change is posted as SUCCESS, with data
        // as given, even if it is null.
        if (old != newState && callback != null) {
            callback.postResult(Authenticator.ResultType.SUCCESS, data);
        }
    }
}
