/*
 * Wraps a FutureTask so that callers get AccountManager's checked exceptions instead of the
 * executor's. Cancellation and waiting problems become OperationCanceledException. A task's own
 * failure is unwrapped and rethrown as the matching AccountManager type.
 */
package task;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The result of a submitted task, in AccountManager's form. */
public class TaskFuture<V> extends FutureTask<V> implements AccountManagerFuture<V> {

    /**
     * Package-private, so only task-package code such as TaskRunner creates these.
     */
    TaskFuture(Callable<V> callable) {
        super(callable);
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        // A null unit means waiting without a limit.
        return getResult(0, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            // When unit is null, timeout is ignored.
            return unit == null ? get() : get(timeout, unit);
        } catch (CancellationException | InterruptedException | TimeoutException e) {
            // A cancel, an interrupted wait or a timeout all look the same to the caller.
            throw new OperationCanceledException(e);
        } catch (ExecutionException e) {
            // ExecutionException only wraps. The task's own exception is its cause.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            }
            if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            }
            // Any other cause is wrapped. For example, an IllegalStateException thrown by perform
            // arrives as an AuthenticatorException whose cause is that exception.
            throw new AuthenticatorException(cause);
        }
    }
}
