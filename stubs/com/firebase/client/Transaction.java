/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

/** See Firebase.runTransaction. */
public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData);
    }

    /** What doTransaction decided: the value to write. */
    public static class Result {
        final Object value;

        Result(Object value) {
            this.value = value;
        }
    }

    /** Write resultData's value. */
    public static Result success(MutableData resultData) {
        return new Result(resultData.getValue());
    }
}
