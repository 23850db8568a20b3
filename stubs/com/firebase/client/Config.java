/*
 * Stand-in for the Firebase 2.x Android client (com.firebase:firebase-client-android), kept in
 * this process because its realtime database server and its email sign-in can't be reached here.
 */
package com.firebase.client;

/** Client settings; everything is kept in memory already, so none has an effect here. */
public class Config {

    public void setPersistenceEnabled(boolean isEnabled) {
    }
}
