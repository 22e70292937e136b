package com.google.android.gms.tasks;

/** Stand-in for Play services' OnSuccessListener in this app's build. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
