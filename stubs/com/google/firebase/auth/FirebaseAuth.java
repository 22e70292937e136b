package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseAuth in this app's build: one per FirebaseApp, each with its own
 * signed-in user. Sign-in completes at once; a credential or custom token already known to the
 * process gives back its user, anything else a new one.
 */
public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, a -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(newUid(), true));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        synchronized (FirebaseUser.USERS) {
            user = FirebaseUser.USERS.get(credential.getProvider() + ":" + credential.id);
        }
        if (user == null) {
            user = new FirebaseUser(newUid(), false);
            user.linkWithCredential(credential);
        }
        return signIn(user);
    }

    /**
     * Firebase checks that a custom token is signed and takes the uid from its claims. This stub
     * accepts any string and uses the token itself as the uid.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        FirebaseUser user;
        synchronized (FirebaseUser.USERS) {
            user = FirebaseUser.USERS.computeIfAbsent("custom:" + token, k -> new FirebaseUser(token, false));
        }
        return signIn(user);
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(FirebaseUser.result(user));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
