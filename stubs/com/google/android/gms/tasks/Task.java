package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' Task in this app's build: a task that is already complete, with a
 * result or an exception. Listeners, also those added later, run on the main looper in order.
 */
public class Task<T> {
    /** Runs the listener calls; null posts them to the main looper (a plain JVM may set it). */
    static Executor post;

    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    private static void post(Runnable r) {
        if (post != null) post.execute(r);
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // A failure comes wrapped in a plain RuntimeException, not Play services'
        // RuntimeExecutionException, so code catching that type misses it here.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) post(() -> listener.onFailure(exception));
        return this;
    }
}
