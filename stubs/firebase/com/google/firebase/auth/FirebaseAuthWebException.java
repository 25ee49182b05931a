// Stand-in for Firebase's FirebaseAuthWebException: a web sign-in that was cancelled or failed.
package com.google.firebase.auth;

public class FirebaseAuthWebException extends FirebaseAuthException {

    public FirebaseAuthWebException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
