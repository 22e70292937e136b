package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseUser in this app's build: a uid and the providers linked to it.
 * USERS is the process's account store: who holds which credential.
 */
public class FirebaseUser implements UserInfo {
    static final Map<String, FirebaseUser> USERS = new HashMap<>();

    private final String uid;
    private boolean anonymous;
    private final List<String> providers = new ArrayList<>();

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        // Always null here, even after linking, where Firebase gives the name from the user's
        // profile.
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public List<String> getProviders() {
        return new ArrayList<>(providers);
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String p : providers) {
            // Each entry here has only a null name and photo, where Firebase's entries also give
            // the provider's id and uid.
            data.add(new UserInfo() {
                public String getDisplayName() {
                    return null;
                }

                public Uri getPhotoUrl() {
                    return null;
                }
            });
        }
        return data;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (USERS) {
            String key = credential.getProvider() + ":" + credential.id;
            FirebaseUser holder = USERS.get(key);
            if (holder != null && holder != this) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("This credential is already associated with a different user account."));
            }
            USERS.put(key, this);
            if (!providers.contains(credential.getProvider())) providers.add(credential.getProvider());
            anonymous = false;
        }
        return Tasks.forResult(result(this));
    }

    static AuthResult result(FirebaseUser user) {
        return () -> user;
    }
}
