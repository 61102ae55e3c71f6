/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), with the
 * members the SDK calls: the outcome of an asynchronous call, whose listeners run on the main
 * thread once it completes. Completed through TaskCompletionSource.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result; throws when the task has not completed or has failed. */
    public abstract TResult getResult();

    @Nullable
    public abstract Exception getException();

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);
}
