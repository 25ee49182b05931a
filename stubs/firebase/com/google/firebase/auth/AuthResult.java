// Stand-in for Firebase's AuthResult: the user a sign-in yielded.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
