// Stand-in for Firebase phone sign-in (a sign-in service, not rebuilt here); see PhoneAuthProvider.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Message only; Firebase's constructor also takes an error code.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
