package com.google.firebase.auth;

import android.net.Uri;

/** Stand-in for Firebase's UserInfo in this app's build. */
public interface UserInfo {
    /**
     * Only name and photo here; Firebase's UserInfo also gives uid, provider id and email.
     */
    String getDisplayName();

    Uri getPhotoUrl();
}
