package com.jaltevik;

import com.google.android.play.core.tasks.RuntimeExecutionException;

import java.util.concurrent.Executor;

/**
 * A task that is completed once, either with a result or with an exception, and then notifies
 * its listeners.
 *
 * @param <ResultT> The result type for the {@link FailureInfo}
 */
public final class TaskImpl<ResultT> extends FailureInfo<ResultT> {

    // Used locally by all methods to access and modify the internal state of the object.
    public final Object lock = new Object();

    public final ListenerQueue listeners = new ListenerQueue();

    /**
     * Whether the Task is complete. This should only be written or checked while locking on the
     * {@code lock} object. When complete is true, either  exception or result may be set.
     */
    public boolean complete;

    /**
     * The result of the completed Task (only if the task succeeded), otherwise it's null. This
     * should only be accessed while locking on {@code lock}.
     */
    public Object result;

    /**
     * The exception thrown computing the result in the case the task fails, otherwise it's null. This
     * should only be accessed while locking on {@code lock}.
     */
    public Exception exception;

    public TaskImpl() {
    }

    @Override
    public final FailureInfo<ResultT> addOnSuccessListener(SuccessListener<ResultT> successListener) {
        // Success listeners always run on ExecutorHolder.backgroundExecutor, because this overload
        // takes no executor.
        Executor executor = ExecutorHolder.backgroundExecutor;
        listeners.add(new SuccessCallbackHolder(executor, successListener));
        // A listener added after completion still gets the outcome, because a dispatch follows the
        // add once the task is complete.
        notifyListenersIfComplete();
        return this;
    }

    @Override
    public final FailureInfo<ResultT> addOnFailureListener(Executor executor, FailureListener failureListener) {
        listeners.add(new CallbackHolder(executor, failureListener));
        notifyListenersIfComplete();
        return this;
    }

    @Override
    public final FailureInfo<ResultT> addOnCompleteListener(Executor executor, CompleteListener<? super ResultT> listener) {
        listeners.add(new CompleteCallbackHolder(executor, listener));
        notifyListenersIfComplete();
        return this;
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public final ResultT getResult() {
        synchronized (lock) {
            // The task must be complete. A failed task rethrows its exception wrapped in
            // RuntimeExecutionException instead of returning.
            checkComplete();
            Exception taskFailure = exception;
            if (taskFailure != null) {
                throw new RuntimeExecutionException(taskFailure);
            }
            return (ResultT) result;
        }
    }

    @Override
    public final boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            // Calling setException(null) completes the task as successful, since only a non-null
            // exception marks failure.
            return complete && exception == null;
        }
    }


    /**
     * Completes the task with an exception and notifies the listeners.
     *
     * <p>A Task can be completed only once, so this method must be called a single time for any
     * Task instance.
     *
     * @param e The exception encountered if the result of the task could not be computed, or null
     */
    public final void setException(Exception e) {
        synchronized (lock) {
            // The check and the write share the lock, so two concurrent completions cannot both
            // pass the check.
            checkNotComplete();
            complete = true;
            exception = e;
        }
        // Dispatch happens after the lock is released, so listener code never runs while holding
        // it.
        listeners.dispatch(this);
    }

    /**
     * Completes the task with a result and notifies the listeners.
     *
     * <p>A Task can be completed only once, so this method must be called a single time for any
     * Task instance.
     *
     * @param r The result of the computation if the task succeeds, or null.
     */
    public final void setResult(Object r) {
        synchronized (lock) {
            checkNotComplete();
            complete = true;
            result = r;
        }
        listeners.dispatch(this);
    }

    /**
     * Attempts to mark the task as completed and notifies the listeners if that succeeded.
     *
     * <p>Callers should prefer this method of completing tasks over {@link #setException(Exception)} in
     * situations where you need to be able to safely attempt to move a task to the complete state
     * without consequence.
     *
     * @param e The exception encountered if the result of the task could not be computed, or null.
     * @return false if the task was already complete.
     */
    public final boolean trySetException(Exception e) {
        // Unlike setException, a second completion returns false instead of failing the state
        // check.
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            exception = e;
        }
        listeners.dispatch(this);
        return true;
    }

    public final boolean trySetResult(Object r) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = r;
        }
        listeners.dispatch(this);
        return true;
    }

    /** Checks that the {@link TaskImpl} is complete. */
    public final void checkComplete() {
        // Reads complete without locking; every caller here already holds lock.
        Checks.checkState(complete, "Task is not yet complete");
    }

    /** Checks that the {@link TaskImpl} is not complete yet. */
    public final void checkNotComplete() {
        Checks.checkState(!complete, "Task is already complete");
    }

    /** Call listeners if the Task is complete. */
    public final void notifyListenersIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.dispatch(this);
    }
}
