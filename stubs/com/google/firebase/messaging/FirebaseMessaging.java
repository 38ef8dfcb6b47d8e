// Stand-in for Firebase's FirebaseMessaging by the short names the app calls: f() is the
// instance, h() the registration token task. No Firebase server here: the token is made once
// per process from random bytes.
package com.google.firebase.messaging;

import java.util.UUID;

import e2.i_2;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging f() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public i_2 h() {
        return new i_2(token, null);
    }
}
