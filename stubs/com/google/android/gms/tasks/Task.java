// Stand-in for Google Play services tasks Task: the already-decided outcome of a stand-in's work.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-ins compute their answer at once, so a Task is complete when made (see Tasks).
 * Listeners are called on the main thread, posted, as the library does.
 */
public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final boolean canceled;

    Task(TResult result, Exception exception, boolean canceled) {
        this.result = result;
        this.exception = exception;
        this.canceled = canceled;
    }

    private static void post(Runnable listenerCall) {
        new Handler(Looper.getMainLooper()).post(listenerCall);
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null && !canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public TResult getResult() {
        if (canceled) {
            throw new IllegalStateException("Task was cancelled");
        }
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            post(() -> listener.onFailure(exception));
        }
        return this;
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        if (canceled) {
            post(listener::onCanceled);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }
}
