/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

import java.util.HashMap;
import java.util.Map;

/** The signed-in email/password user. */
public class AuthData {

    private final String uid;
    private final Map<String, Object> providerData = new HashMap<>();

    AuthData(String uid, String email) {
        this.uid = uid;
        providerData.put("email", email);
    }

    public String getUid() {
        return uid;
    }

    /** Holds "email". */
    public Map<String, Object> getProviderData() {
        return providerData;
    }
}
