// Stand-in for Firebase phone sign-in (a sign-in service, not rebuilt here): instead of an SMS,
// verifyPhoneNumber writes a 6-digit code to the log (tag "FirebaseAuth") and calls onCodeSent on
// the main thread, or onVerificationFailed for a number that is not "+" and 10 to 15 digits;
// FirebaseAuth.signInWithCredential accepts that code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {

    /** verification id -> {phone number, code} */
    static final Map<String, String[]> sent = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        if (!options.phoneNumber.matches("\\+\\d{10,15}")) {
            new Handler(Looper.getMainLooper()).post(() -> options.callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        sent.put(verificationId, new String[]{options.phoneNumber, code});
        Log.i("FirebaseAuth", "Verification code for " + options.phoneNumber + ": " + code);
        // Only this or onVerificationFailed is ever called; Firebase may call
        // onVerificationCompleted after instant verification or auto-retrieval.
        new Handler(Looper.getMainLooper()).post(() ->
                options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
