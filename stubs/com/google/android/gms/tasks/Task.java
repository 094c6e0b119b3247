// Stand-in for Google Play services Tasks (not served by Maven Central): a task already done with its result; its listeners hear on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        return this;
    }

    // The stand-in's tasks always succeed, so a failure listener is never called.
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
