// Stand-in for the Firebase Crashlytics crash-report service (not served here): it keeps the custom
// keys that the app sets and writes them to the log; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> customKeys = new HashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        // Unlimited here; Crashlytics keeps at most 64 keys and truncates long values.
        customKeys.put(key, value);
        Log.i("FirebaseCrashlytics", "custom key " + key + "=" + value);
    }
}
