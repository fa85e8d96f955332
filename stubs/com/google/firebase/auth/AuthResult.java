// Stand-in for Firebase phone sign-in (a sign-in service, not rebuilt here); see PhoneAuthProvider.
package com.google.firebase.auth;

/**
 * Only getUser; Firebase's AuthResult also declares getAdditionalUserInfo and getCredential.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
