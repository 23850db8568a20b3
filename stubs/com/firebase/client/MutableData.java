/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

/** The value a transaction works on. */
public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = Database.copy(value);
    }

    /** In the same forms as DataSnapshot.getValue(). */
    public Object getValue() {
        return Database.copy(value);
    }

    public void setValue(Object value) {
        this.value = Database.copy(value);
    }
}
