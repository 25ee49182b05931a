// Stand-in for Firebase Cloud Messaging: no push service; getToken fails unless a test set a token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String testToken;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** For tests: the token getToken yields from now on (null: it fails again). */
    public static void setTestToken(String token) {
        testToken = token;
    }

    public Task<String> getToken() {
        if (testToken == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(testToken);
    }
}
