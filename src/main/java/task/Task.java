/*
 * TaskRunner calls run on its single thread. A subclass supplies perform and may override the
 * other steps, and the step order is fixed in run.
 */
package task;

import android.accounts.AccountManagerFuture;

import session.AccountSession;

/**
 * One operation of a delegate, run in turn against its state: checkState may refuse it (its
 * error ends the task as is), perform does it, onSuccess/onFailure settle the state.
 */
public abstract class Task<V> {

    protected void checkState(AccountSession stateMachine) throws Exception {
    }

    protected abstract V perform(AccountSession stateMachine) throws Exception;

    protected V onSuccess(AccountSession stateMachine, V result) throws Exception {
        return result;
    }

    protected V onFailure(AccountSession stateMachine, Exception error) throws Exception {
        throw error;
    }

    /** Called once the task has ended, with its future. */
    protected void onDone(AccountManagerFuture<V> future) {
    }

    /**
     * Package-private and final, so only task-package code such as TaskRunner can start the steps,
     * and their order cannot change.
     */
    final V run(AccountSession stateMachine) throws Exception {
        // This is outside the try, so an exception here skips onFailure and onSuccess.
        checkState(stateMachine);
        V result;
        try {
            result = perform(stateMachine);
        } catch (Exception e) {
            // By default onFailure rethrows. An override may instead return a value that becomes
            // the task's result.
            return onFailure(stateMachine, e);
        }
        // Also outside the try, so an exception from onSuccess never reaches onFailure.
        return onSuccess(stateMachine, result);
    }
}
