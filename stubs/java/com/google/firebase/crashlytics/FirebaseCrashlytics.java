/*
 * Stand-in for Firebase Crashlytics (a crash-report service, not reachable here): only the
 * members that AppHelper calls; each writes what it receives through android.util.Log, tag
 * "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    public static FirebaseCrashlytics getInstance() {
        // A new object each call, unlike Crashlytics, which returns one shared instance.
        return new FirebaseCrashlytics();
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(Throwable t) {
        Log.i(TAG, "recordException " + t);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
