// Stand-in for Firebase's FirebaseInstanceId: one made-up device token, readable from any thread.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return "made-up-firebase-token";
    }
}
