package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Firebase's DatabaseReference in this app's build: writes to the in-memory database. */
public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Repo.join(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        Repo.write(Collections.singletonMap(path, CustomClassMapper.toTree(value)));
        // Complete at once here, where Firebase's task completes only after the server confirms
        // the write.
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Repo.join(path, e.getKey()), CustomClassMapper.toTree(e.getValue()));
        }
        Repo.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        Repo.transact(path, handler);
    }
}
