// Stand-in for Firebase Auth phone sign-in (com.google.firebase:firebase-auth), not served by the
// registry. Thrown for an SMS code that does not match the one sent.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
