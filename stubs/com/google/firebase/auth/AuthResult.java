// Stand-in for Firebase Auth phone sign-in (com.google.firebase:firebase-auth), not served by the
// registry. The result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
