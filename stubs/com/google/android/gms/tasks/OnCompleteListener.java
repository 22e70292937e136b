package com.google.android.gms.tasks;

/** Stand-in for Play services' OnCompleteListener in this app's build. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
