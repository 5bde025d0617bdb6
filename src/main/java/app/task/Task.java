/*
 * Represents a value produced later that completes exactly once, with a result, an error or a
 * cancellation, and passes that outcome to chained work. trySetResult, trySetError and
 * trySetCancelled complete the task under the shared lock, wake waiters, run the queued
 * continuations, and then drop the queue. continueWith and continueWithTask queue a wrapper, or
 * start the continuation at once if the task is already complete. Either way the continuation runs
 * on the given executor, and its outcome goes to a fresh resolver whose task is returned. Static
 * helpers build already-finished tasks, reusing shared instances for null, true, false and
 * cancellation.
 */
package app.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import app.concurrent.Awaitable;

public class Task<TResult> implements Awaitable<TResult> {

    /**
     * The executor used by the one-argument continueWith and continueWithTask.
     */
    public static final Executor IMMEDIATE_EXECUTOR = TaskExecutors.IMMEDIATE;
    public static final Executor BACKGROUND_EXECUTOR = TaskExecutors.BACKGROUND;

    /**
     * Shared, already-completed tasks that forResult and getCancelledTask return instead of
     * allocating. Overload choice decides their meaning: a Boolean object selects the value
     * constructor, the primitive true selects the boolean constructor and makes a cancelled task,
     * and the Object cast forces the value constructor with null.
     */
    private static Task<?> NULL_RESULT = new Task<>((Object) null);
    private static Task<Boolean> TRUE_RESULT = new Task<>(Boolean.TRUE);
    private static Task<Boolean> FALSE_RESULT = new Task<>(Boolean.FALSE);
    private static Task<?> CANCELLED_RESULT = new Task<>(true);


    private boolean completed;
    private boolean cancelled;
    private TResult result;
    private Exception error;
    /**
     * Set when getError returns a non-null error, including through isFaulted. trySetError resets
     * it before running continuations, so it records whether any of them looked at the error.
     */
    private boolean errorObserved;

    private final Object lock;
    /**
     * Wrappers waiting for completion. They are appended only while the task is incomplete, and
     * the list is set to null once they have run, so late registrations take the completed path
     * and never touch it.
     */
    private List<Continuation<TResult, Void>> continuations;
    private ExceptionHandler unobservedExceptionHandler;

    /**
     * Starts incomplete. Only this package creates tasks this way, and it completes them through
     * the package-private trySet methods.
     */
    Task() {
        this.lock = new Object();
        this.continuations = new ArrayList<>();
    }

    public interface UnobservedExceptionHandler {


    }

    /**
     * Runs a continuation that returns a task on the given executor.
     */
    static <TContinuationResult, TResult> void runTaskContinuation(ValueResolver<TContinuationResult> resolver, Continuation<TResult, Task<TContinuationResult>> continuation, Task<TResult> task, Executor executor) {
        Task.continueWithTask(resolver, continuation, task, executor);
    }

    /**
     * Runs a continuation that returns a value on the given executor.
     */
    static <TContinuationResult, TResult> void runValueContinuation(ValueResolver<TContinuationResult> resolver, Continuation<TResult, TContinuationResult> continuation, Task<TResult> task, Executor executor) {
        Task.continueWith(resolver, continuation, task, executor);
    }

    /**
     * Runs the callable on the executor. Its return value becomes the result, a
     * CancellationException cancels the task, and any other exception becomes the error. If the
     * executor throws when given the job, the returned task fails at once with that exception
     * wrapped in WrappedException.
     */
    public static <TResult> Task<TResult> callAsync (Callable<TResult> callable, Executor executor) {
        ValueResolver<TResult> resolver = new ValueResolver<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        resolver.trySetResult(callable.call());
                    } catch (CancellationException exception) {
                        resolver.trySetCancelled();
                    } catch (Exception exception) {
                        resolver.trySetError(exception);
                    }
                }
            });
        } catch (Exception exception) {
            resolver.trySetError(new WrappedException(exception));
        }
        return resolver.getTask();
    }

    public static <TResult> Task<TResult> getCancelledTask() {
        // An unchecked cast of one shared cancelled instance. It holds no result, so getResult
        // gives null for any type.
        return (Task<TResult>)CANCELLED_RESULT;
    }

    private static <TContinuationResult, TResult> void continueWithTask(final ValueResolver<TContinuationResult> resolver, final Continuation<TResult, Task<TContinuationResult>> continuation, final Task<TResult> task, Executor executor) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The continuation returns its own task, whose outcome is copied once it
                        // completes, so the returned task finishes only when that inner task does.
                        // A null inner task counts as success with a null result.
                        Task<TContinuationResult> result = continuation.continueWith(task);
                        if (result == null) {
                            resolver.trySetResult(null);
                        } else {
                            result.continueWith(new Continuation<TContinuationResult, Void>() {
                                @Override
                                public Void continueWith(Task<TContinuationResult> t) {if (t.isCancelled()) {
                                        resolver.trySetCancelled();
                                    } else if (t.isFaulted()) {
                                        resolver.trySetError(t.getError());
                                    } else {
                                        resolver.trySetResult(t.getResult());
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (CancellationException exception) {
                        resolver.trySetCancelled();
                    } catch (Exception exception) {
                        resolver.trySetError(exception);
                    }
                }
            });
        } catch (Exception exception) {
            resolver.trySetError(new WrappedException(exception));
        }
    }

    private static <TContinuationResult, TResult> void continueWith(final ValueResolver<TContinuationResult> resolver, final Continuation<TResult, TContinuationResult> continuation, final Task<TResult> task, Executor executor) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Whatever the continuation returns, including null, becomes the result. A
                        // thrown CancellationException cancels the task instead of failing it.
                        TContinuationResult result = continuation.continueWith(task);
                        resolver.trySetResult(result);
                    } catch (CancellationException exception) {
                        resolver.trySetCancelled();
                    } catch (Exception exception) {
                        resolver.trySetError(exception);
                    }
                }
            });
        } catch (Exception exception) {
            resolver.trySetError(new WrappedException(exception));
        }
    }

    public static <TResult> Task<TResult> forError(Exception exception) {
        ValueResolver<TResult> resolver = new ValueResolver<>();
        resolver.trySetError(exception);
        return resolver.getTask();
    }

    /**
     * Null and Boolean values share preallocated tasks, so forResult(true) returns TRUE_RESULT
     * every time. Any other value gets a new completed task.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        if (result == null) {
            return (Task<TResult>)NULL_RESULT;
        } else if (result instanceof Boolean) {
            return (boolean)result ? (Task<TResult>)TRUE_RESULT : (Task<TResult>)FALSE_RESULT;
        } else {
            ValueResolver<TResult> resolver = new ValueResolver<>();
            resolver.trySetResult(result);
            return resolver.getTask();
        }
    }

    public static UnobservedExceptionHandler getUnobservedExceptionHandler() {
        return null;
    }

    private void runContinuations() {
        synchronized (lock) {
            // Runs while the caller holds the lock, so continuation code that an executor runs
            // synchronously executes under the lock on the completing thread. An exception from a
            // continuation leaves the loop, with checked exceptions wrapped in RuntimeException,
            // and reaches the trySet caller.
            for (Continuation<TResult, Void> continuation : continuations) {
                try {
                    continuation.continueWith(this);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            continuations = null;
        }
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation)  {
        return continueWith(continuation, IMMEDIATE_EXECUTOR);
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation, final Executor executor) {
        final ValueResolver<TContinuationResult> resolver = new ValueResolver<>();
        boolean completed;
        // The completion check and the queueing happen under one lock. A completion racing with
        // this call either finds the wrapper in the list or this call sees completed, so the
        // continuation starts exactly once.
        synchronized (lock) {
            completed = isCompleted();
            if (!completed) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void continueWith(Task<TResult> task) {
                        runValueContinuation(resolver, continuation, task, executor);
                        return null;
                    }
                });
            }
        }
        // The task is already complete, so the continuation is started here, outside the lock.
        if (completed) {
            runValueContinuation(resolver, continuation, this, executor);
        }
        return resolver.getTask();
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Continuation<TResult, Task<TContinuationResult>> continuation)  {
        return continueWithTask(continuation, IMMEDIATE_EXECUTOR);
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(final Continuation<TResult, Task<TContinuationResult>> continuation, final Executor executor) {
        final ValueResolver<TContinuationResult> resolver = new ValueResolver<>();
        boolean completed;
        synchronized (lock) {
            completed = isCompleted();
            if (!completed) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void continueWith(Task<TResult> task) {
                        runTaskContinuation(resolver, continuation, task, executor);
                        return null;
                    }
                });
            }
        }
        if (completed) {
            runTaskContinuation(resolver, continuation, this, executor);
        }
        return resolver.getTask();
    }

    public Exception getError() {
        synchronized (lock) {
            if (error != null) {
                // Reading a non-null error counts as observing it, which trySetError checks.
                errorObserved = true;
            }
            return error;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    public boolean isFaulted() {
        synchronized (lock) {
            // A task is faulted exactly when it holds an error, so a cancelled task is not
            // faulted. This check also marks the error observed.
            return getError() != null;
        }
    }

    /**
     * Keeps only the outcome. Cancellation and errors pass through, and success becomes the shared
     * null result, discarding the value.
     */
    public Task<Void> makeVoid() {
        return continueWithTask(new Continuation<TResult, Task<Void>>() {
            @Override
            public Task<Void> continueWith(Task<TResult> task) throws Exception {
                if (task.isCancelled()) {
                    return getCancelledTask();
                } else if (task.isFaulted()) {
                    return forError(task.getError());
                } else {
                    return forResult(null);
                }
            }
        });
    }

    /**
     * Errors and cancellation skip the continuation and are passed on. On success the continuation
     * is attached to the finished task through IMMEDIATE_EXECUTOR, not through the executor
     * argument, which only runs this wrapper.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccess(final Continuation<TResult, TContinuationResult> continuation, final Executor executor)  {
        return continueWithTask(new Continuation<TResult, Task<TContinuationResult>>() {
            @Override
            public Task<TContinuationResult> continueWith(Task<TResult> task) {
                if (task.isFaulted()) {
                    return forError(task.getError());
                } else if (task.isCancelled()) {
                    return getCancelledTask();
                } else {
                    return task.continueWith(continuation);
                }
            }
        }, executor);
    }

    /**
     * Works like onSuccess, but the continuation returns a task, and the returned task follows
     * that task's outcome.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(final Continuation<TResult, Task<TContinuationResult>> continuation, final Executor executor)  {
        return continueWithTask(new Continuation<TResult, Task<TContinuationResult>>() {
            @Override
            public Task<TContinuationResult> continueWith(Task<TResult> task) {
                if (task.isFaulted()) {
                    return forError(task.getError());
                } else if (task.isCancelled()) {
                    return getCancelledTask();
                } else {
                    return task.continueWithTask(continuation);
                }
            }
        }, executor);
     }

    boolean trySetCancelled() {
        synchronized (lock) {
            // A task completes once. Calls after a result, error or cancellation return false and
            // change nothing.
            if (completed) {
                return false;
            }
            completed = true;
            cancelled = true;
            // Wakes any thread waiting on the lock before continuations run.
            lock.notifyAll();
            runContinuations();
            return true;
        }
    }

    boolean trySetError(Exception error) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.error = error;
            // Cleared so that only reads made by the continuations below count as observing this
            // error.
            errorObserved = false;
            lock.notifyAll();
            runContinuations();
            if (!errorObserved) {
                Task.getUnobservedExceptionHandler();
            }
            return true;
        }
    }

    boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.result = result;
            lock.notifyAll();
            runContinuations();
            return true;
        }
    }

    private Task(TResult result) {
        // Builds a task already completed with the given result. The shared instances are built
        // this way.
        this();
        trySetResult(result);
    }

    private Task(boolean cancelled) {
        this();
        // False gives a completed task with a null result rather than a cancelled one.
        if (cancelled) {
            trySetCancelled();
        } else {
            trySetResult(null);
        }
    }
}
