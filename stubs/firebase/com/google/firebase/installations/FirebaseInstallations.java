// Stand-in for Firebase Installations: no service; getId fails unless a test set an id.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private static String testId;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /** For tests: the installation id getId yields from now on (null: it fails again). */
    public static void setTestId(String id) {
        testId = id;
    }

    public Task<String> getId() {
        if (testId == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(testId);
    }
}
