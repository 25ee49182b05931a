// Stand-in for Firebase's signed-in user: made only by a test, with the ID token it hands out (none if null).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String idToken;

    public FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    /**
     * forceRefresh is ignored; the SDK then fetches a new token from the service.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(idToken == null ? null : new GetTokenResult(idToken));
    }
}
