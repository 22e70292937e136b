/*
 * Logs the Firebase instance ID token each time it is refreshed; the token is read from
 * FirebaseInstanceId and is neither stored nor sent here.
 */
package com.nortavo.game.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class LudoFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("refreshedToken", "refreshedToken " + refreshedToken);
        if (refreshedToken != null && refreshedToken.isEmpty()) {
        }
    }
}
