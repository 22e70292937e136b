package com.google.firebase.database;

/** Stand-in for Firebase's Transaction in this app's build. */
public class Transaction {
    private Transaction() {
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }

    public static Result abort() {
        return new Result(null);
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        /** The data to commit; null when aborted. */
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
