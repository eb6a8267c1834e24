// Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase): the in-memory
// tree never fails, so no error is ever made; the type stays for the listeners' signatures.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
