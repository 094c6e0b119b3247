// Stand-in for Google Play services Tasks (not served by Maven Central): hears a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
