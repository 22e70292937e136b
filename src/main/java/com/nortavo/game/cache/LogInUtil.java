/*
 * Signs the user in with Firebase Auth, then matches the result against the account record at
 * U/<uid> in the Realtime Database. Credential sign-in, link-then-sign-in and anonymous sign-in
 * all lead to onAuthSuccess, which builds an Account from the Firebase profile and the Facebook
 * token and passes it to writeNewUser. writeNewUser reads the stored record once and either
 * returns it or merges an account through addNewUser, which also caches it in GamePreferences.
 * Callers hear back through DataListener: onResult with the account, or onDone on failure.
 * getLoginStatus separately maps the token, the Firebase user and the cached account to a numeric
 * state.
 */
package com.nortavo.game.cache;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nortavo.game.LudoApp;

import java.util.List;

public class LogInUtil {

    /**
     * Created on the first getInstance() call and reused after that.
     */
    private static LogInUtil instance;

    /**
     * Set by setUserData and by addNewUser before the database write finishes, so it can hold an
     * account whose save later fails.
     */
    private com.nortavo.others.model.Account userData;

    private LogInUtil() {
    }

    public static LogInUtil getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new LogInUtil();
            return instance;
        }
    }

    public void setUserData(com.nortavo.others.model.Account user) {
        this.userData = user;
    }

    public void facebookLogin(Activity activity, com.facebook.CallbackManager callbackManager,
                              List<String> permissions,
                              com.facebook.FacebookCallback<com.facebook.login.LoginResult> callback) {
        // The callback is registered on the shared LoginManager before login starts, so the login
        // result reaches callback through callbackManager.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, callback);
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, permissions);

    }

    /**
     * On the task.isSuccessful() branch the user goes on to onAuthSuccess. On any other outcome
     * listener.onDone is called if a listener was given. A null listener is allowed.
     */
    public void signInWithCredential(final Context context, FirebaseAuth mAuth, final com.google.firebase.database.DatabaseReference mDatabase, AuthCredential credential, final DataListener listener) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("LudoMenu", "signInWithCredential:success");
                            // getResult() is read only on success, where it carries the signed-in
                            // user.
                            FirebaseUser user = task.getResult().getUser();
                            onAuthSuccess(context, mDatabase, user, listener);
                        } else {
                            if (listener != null) {
                                listener.onDone();
                            }
                        }
                    }
                });
    }

    /**
     * When mAuth.getCurrentUser() is non-null, the credential is first applied through it. A
     * failure of type com.google.firebase.auth.FirebaseAuthUserCollisionException falls back to
     * signInWithCredential with the same credential. When mAuth.getCurrentUser() is null, the
     * method goes straight to signInWithCredential.
     */
    public void signInWithCredentialOrRetry(final Context context, final FirebaseAuth mAuth, final com.google.firebase.database.DatabaseReference mDatabase, final AuthCredential credential, final DataListener listener) {
        if (mAuth.getCurrentUser() != null) {
            // Linking keeps the current user's uid, for example an anonymous one, and attaches the
            // new provider to it.
            mAuth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {

                            if (task.isSuccessful()) {
                                FirebaseUser user = task.getResult().getUser();
                                onAuthSuccess(context, mDatabase, user, listener);

                            } else if (task.getException() instanceof com.google.firebase.auth.FirebaseAuthUserCollisionException) {

                                signInWithCredential(context, mAuth, mDatabase, credential, listener);
                            } else {
                                if (listener != null) {
                                    listener.onDone();
                                }
                            }
                        }
                    });
        } else {
            signInWithCredential(context, mAuth, mDatabase, credential, listener);
        }
    }

    public void signInAnonymously(final Context context, FirebaseAuth mAuth, final com.google.firebase.database.DatabaseReference mDatabase, final DataListener listener) {
        Log.d("Ludomenu", "LogInUtil.anonymousSignIn:");
        mAuth.signInAnonymously()
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.auth.AuthResult>() {

                    @Override
                    public void onSuccess(com.google.firebase.auth.AuthResult result) {
                        Log.d("Ludomenu", "LogInUtil.anonymousSignIn.onSuccess:");
                        FirebaseUser user = result.getUser();
                        // Anonymous users reach onAuthSuccess like the other paths. There, when no
                        // fb or google provider is listed, isAnonymous() sets P to "f".
                        onAuthSuccess(context, mDatabase, user, listener);
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // This path calls listener.onDone() without a null check, so callers must
                        // pass a listener here.
                        ToastHelper.getInstance().showMessageText("UnsuccessFull=>" + e.getMessage());
                        listener.onDone();
                    }
                });
    }

    /**
     * Builds a fresh Account for the user and hands it to writeNewUser, keyed by user.getUid(). Fields
     * of an existing record that this account lacks are handled in writeNewUser.
     */
    public void onAuthSuccess(Context context, com.google.firebase.database.DatabaseReference mDatabase, FirebaseUser user, DataListener listener) {
        Log.d("Ludomenu", "LogInUtil.onAuthSuccess");
        String name = user.getDisplayName();
        Uri photourl = user.getPhotoUrl();

        // Fills only the name and photo still null after user.getDisplayName() and
        // user.getPhotoUrl(). The first profile entry with a value wins.
        for (com.google.firebase.auth.UserInfo profile : user.getProviderData()) {
            if (name == null && profile.getDisplayName() != null) {
                name = profile.getDisplayName();
            }
            if (photourl == null && profile.getPhotoUrl() != null) {
                photourl = profile.getPhotoUrl();
            }
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        List<String> list = user.getProviders();
        //write new user
        com.nortavo.others.model.Account account = new com.nortavo.others.model.Account();
        // A null or empty profile name is replaced by AppUtils.randomNickname().
        account.setN(name == null || name.isEmpty() ? AppUtils.randomNickname() : name);
        account.setC(AppUtils.getCountryCode(context));
        account.setiId(FirebaseInstanceId.getInstance().getId());

        // Checked in order: "fb" needs a Facebook token plus "facebook.com" in user.getProviders(),
        // then "google.com" gives "g", then user.isAnonymous() gives "f". A user listing both
        // providers gets "fb" whenever a token exists. If nothing matches, P and A stay unset.
        if (accessToken != null && list != null && list.contains("facebook.com")) {
            account.setP("fb");
            account.setA("fb_" + accessToken.getUserId());
        } else if (list != null && list.contains("google.com")) {
            account.setP("g");
            // String.valueOf turns a missing photo into the text "null", so A is never null on
            // this branch.
            account.setA(String.valueOf(photourl));
        } else if (user.isAnonymous()) {
            account.setP("f");
            account.setA(AppUtils.randomAvatar());
        }

        // The record is looked up by the Firebase uid; createUser keys by the account's iId
        // instead.
        writeNewUser(mDatabase, user.getUid(), account, listener);
    }

    /**
     * A null snapshot, or a null dataSnapshot.getValue(), means a new account is written. If the
     * stored P equals the new one, the stored account is cached and returned unchanged. If P
     * differs, the stored account is rewritten.
     */
    private void writeNewUser(final com.google.firebase.database.DatabaseReference mDatabase, final String uid, final com.nortavo.others.model.Account account, final DataListener listener) {
        Log.d("Ludomenu", "LogInUtil.writeNewUser");

        // A single read: the listener is removed after the first value or cancellation.
        mDatabase.child("U").child(uid).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                Log.d("Ludomenu", "LogInUtil.writeNewUser.onDataChange");
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    addNewUser(mDatabase, uid, account, listener);
                } else {
                    Log.d("Ludomenu", "LogInUtil.writeNewUser.onDataChange");
                    DebugLog.log(LudoApp.getAppContext(), "Receiving:\n" + dataSnapshot.toString() + "\n\n");
                    com.nortavo.others.model.Account newAccount = dataSnapshot.getValue(com.nortavo.others.model.Account.class);

                    // With no listener and an existing record, nothing more happens: the record is
                    // neither cached nor rewritten.
                    if (listener != null) {
                        if (newAccount == null) {
                            listener.onDone();
                        } else {
                            // For example, a stored P of "f" and a new P of "g" differ. The stored
                            // account then keeps its other fields, takes the new N, A and P, and
                            // is written back.
                            if (android.text.TextUtils.equals(newAccount.getP(), account.getP())) {
                                // Unlike addNewUser, this branch does not call setUserData, so the
                                // in-memory userData is left as it was.
                                GamePreferences.getInstance().saveUserData(LudoApp.getAppContext(), newAccount);
                                listener.onResult(newAccount);
                            } else {
                                newAccount.setN(account.getN());
                                newAccount.setA(account.getA());
                                newAccount.setP(account.getP());
                                addNewUser(mDatabase, uid, newAccount, listener);

                            }
                        }
                    } else {
                        Log.d("Ludomenu", "LogInUtil.writeNewUser.callback==null");
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A cancelled read reports onDone, the same as other failures.
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
    }

    private void addNewUser(com.google.firebase.database.DatabaseReference mDatabase, String uid, final com.nortavo.others.model.Account account, final DataListener listener) {
        Log.d("Ludomenu", "LogInUtil.addNewUser");
        // The account is cached in memory before the write, so it is set while the request is
        // still pending.
        setUserData(account);
        DebugLog.log(LudoApp.getAppContext(), "Sending:\n" + new com.google.gson.Gson().toJson(account.toMap()) + "\n\n");
        // updateChildren sets only the keys in toMap() and leaves any other children under U/<uid>
        // untouched.
        mDatabase.child("U").child(uid)
                .updateChildren(account.toMap())
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("Ludomenu", "LogInUtil.addNewUser.onSuccess");
                        // The local copy in GamePreferences is saved only after the server accepts
                        // the write.
                        GamePreferences.getInstance().saveUserData(LudoApp.getAppContext(), account);
                        if (listener != null) {
                            listener.onResult(account);
                        }
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("Ludomenu", "LogInUtil.addNewUser.onFailure");
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                });
    }

    /**
     * Return codes, checked in order: 1 means no token and no user; 2 means no token and a user
     * listing facebook.com; 3 means a token and a facebook user with no cached Account; 5 means a
     * token and a facebook user; 6 means no token and an anonymous user with no cached Account; 4
     * means no token and an anonymous user; -1 means any other user without a token; 7 means a
     * token with no user or a user not listing facebook.com.
     */
    public int getLoginStatus(FirebaseUser currentUser) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        com.nortavo.others.model.Account data = GamePreferences.getInstance().loadUserData();

        if (accessToken == null && currentUser == null) {
            return 1;
        } else if (accessToken == null || (currentUser != null && currentUser.getProviders() != null && currentUser.getProviders().contains("facebook.com"))) {

            // Reaching here without a token means currentUser is non-null, because the no-token,
            // no-user case already returned 1.
            if (accessToken == null && currentUser.getProviders() != null && currentUser.getProviders().contains("facebook.com")) {
                return 2;
            } else if (accessToken != null && currentUser.getProviders().contains("facebook.com") && data == null) {
                return 3;
            } else if (accessToken != null && currentUser.getProviders().contains("facebook.com")) {
                return 5;
            } else if (accessToken == null && currentUser.isAnonymous() && data == null) {
                return 6;
            } else if (accessToken == null && currentUser.isAnonymous()) {
                // For example, no token and an anonymous user with a cached Account gives 4.
                return 4;
            } else {
                return -1;
            }
        } else {
            return 7;
        }
    }

    public void createUser(com.nortavo.others.model.Account account, com.google.firebase.database.DatabaseReference mDatabase) {
        // Uses the account's iId as the database key and passes no listener. On success the
        // account is only cached and never reported back.
        addNewUser(mDatabase, account.getiId(), account, null);
    }
}
