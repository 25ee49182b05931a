// Stand-in for Firebase Authentication: signs no one in; a sign-in yields a user only if a test set one.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static FirebaseUser testUser;
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** For tests: the user the next sign-ins yield (null: they fail again). */
    public static void setTestUser(FirebaseUser user) {
        testUser = user;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /**
     * The credential is ignored here; the SDK has the auth service check it.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(new FirebaseAuthException("ERROR_INTERNAL_ERROR", "No sign-in service"));
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return signIn(new FirebaseAuthWebException("ERROR_WEB_CONTEXT_CANCELED", "No sign-in service"));
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(Exception failure) {
        FirebaseUser user = testUser;
        if (user == null) {
            return Tasks.forException(failure);
        }
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }
}
