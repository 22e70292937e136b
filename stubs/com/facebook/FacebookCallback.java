package com.facebook;

/** Stands in for the Facebook SDK's FacebookCallback in this app's build. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
