package com.google.android.gms.tasks;

/** Stand-in for Play services' OnFailureListener in this app's build. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
