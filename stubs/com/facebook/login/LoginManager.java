package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stands in for the Facebook SDK's LoginManager in this app's build. There is no login screen: a
 * log-in succeeds with the current AccessToken if there is one and is cancelled otherwise, reported
 * on the main thread to the registered callback.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final AccessToken token = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cb == null) {
                return;
            }
            if (token != null) {
                // Reported without any onActivityResult, unlike the SDK, which delivers the result
                // only once the activity passes it to the callback manager.
                cb.onSuccess(new LoginResult(token));
            } else {
                cb.onCancel();
            }
        });
    }
}
