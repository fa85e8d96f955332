// Stand-in for Firebase phone sign-in (a sign-in service, not rebuilt here); see PhoneAuthProvider.
package com.google.firebase.auth;

/**
 * Only getUid; Firebase's FirebaseUser is abstract, with many more members.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
