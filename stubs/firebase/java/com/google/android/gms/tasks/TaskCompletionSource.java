/*
 * Stand-in for Google Play services' TaskCompletionSource (play-services-tasks): makes a Task and
 * completes it once with a result or an exception; listeners added before or after completion are
 * called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    private final Task<TResult> task = new Task<TResult>() {
        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && exception == null;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) throw new IllegalStateException("Task is not yet complete");
                // A failed task throws a plain RuntimeException wrapping the cause here, where
                // Play services throws its RuntimeExecutionException.
                if (exception != null) throw new RuntimeException(exception);
                return result;
            }
        }

        @Nullable
        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @NonNull
        @Override
        public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
            synchronized (lock) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            main.post(() -> listener.onComplete(this));
            return this;
        }
    };

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        complete(result, null);
    }

    /**
     * A null exception is not rejected as it is in Play services; it completes the task as a
     * success with a null result.
     */
    public void setException(@NonNull Exception e) {
        complete(null, e);
    }

    private void complete(TResult result, Exception e) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            exception = e;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) main.post(() -> listener.onComplete(task));
    }
}
