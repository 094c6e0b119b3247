// Stand-in for Google Play services Tasks (not served by Maven Central): hears a task's failure.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
