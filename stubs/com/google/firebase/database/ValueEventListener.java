package com.google.firebase.database;

/** Stand-in for Firebase's ValueEventListener in this app's build. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
