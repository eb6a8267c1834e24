// Stand-in for Firebase Auth phone sign-in (com.google.firebase:firebase-auth), not served by the
// registry. It signs in a phone credential whose code matches the one PhoneAuthProvider
// wrote to the log for that verification.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String code = CODES.get(credential.verificationId);
        if (code == null || !code.equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS code is invalid."));
        }
        CODES.remove(credential.verificationId);
        return Tasks.forResult(new AuthResult() { });
    }
}
