// Stand-in for Firebase phone sign-in (a sign-in service, not rebuilt here); see PhoneAuthProvider.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
