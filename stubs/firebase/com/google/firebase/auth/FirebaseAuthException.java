// Stand-in for Firebase's FirebaseAuthException: a failed sign-in.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String errorCode, String detailMessage) {
        // The error code is dropped, unlike the SDK, which returns it from getErrorCode.
        super(detailMessage);
    }
}
