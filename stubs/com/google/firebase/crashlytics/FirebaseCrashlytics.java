package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (Google's service, not rebuilt here): it prints what the app
 * records as "[firebase] crashlytics …": a non-fatal exception with its causes, the user id and
 * the custom keys that later reports carry. One instance per application, as the service has.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        StringBuilder report = new StringBuilder("[firebase] crashlytics non-fatal ").append(throwable);
        for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
            report.append(", caused by ").append(cause);
        }
        System.out.println(report);
    }

    public void setUserId(String identifier) {
        System.out.println("[firebase] crashlytics user id " + identifier);
    }

    public void setCustomKey(String key, String value) {
        System.out.println("[firebase] crashlytics custom key " + key + " = " + value);
    }
}
