// Stand-in for Firebase Installations: no service; getId always fails.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<String> getId() {
        // Always fails; Firebase returns the installation ID.
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
