package com.google.firebase.database;

/** Stand-in for Firebase's Query in this app's build: a path of the in-memory database to listen on. */
public class Query {
    final String path;

    Query(String path) {
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(path, listener);
    }

    /**
     * Does nothing here; Firebase keeps this location's data cached and synced.
     */
    public void keepSynced(boolean keepSynced) {
    }
}
