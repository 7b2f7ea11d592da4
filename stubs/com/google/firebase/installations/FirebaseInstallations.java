package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations (Google's service, not rebuilt here): an auth token for this
 * installation, made on first request and kept until a forced refresh makes a new one.
 */
public class FirebaseInstallations {

    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private String token;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }
}
