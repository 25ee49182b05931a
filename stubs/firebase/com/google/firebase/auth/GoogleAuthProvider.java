// Stand-in for Firebase's GoogleAuthProvider: wraps a Google token into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Both tokens are dropped; the SDK's credential carries them to the sign-in.
        return new AuthCredential();
    }
}
