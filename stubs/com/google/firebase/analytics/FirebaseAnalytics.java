/*
 * getInstance makes a new instance with empty records whenever the application context differs
 * from the last one; setConsent is only stored, and neither the collecting path nor the instance
 * id reads it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for Firebase Analytics (Google's service, not rebuilt here): it records in memory what
 * the app gives it (events, user properties, user id, consent, the collection flag) and prints
 * each as "[firebase] …". As with the service, the collection flag is kept across launches (in
 * the app's preferences) and, while it is off, events, user properties and the user id are not
 * collected. One instance per application, as the service has.
 */
public final class FirebaseAnalytics {

    public enum ConsentType {
        AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION, ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    /** One collected event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final String PREFERENCES = "firebase_analytics_standin";
    private static final String KEY_COLLECTION_ENABLED = "collection_enabled";
    private static final String KEY_APP_INSTANCE_ID = "app_instance_id";

    private static FirebaseAnalytics instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<ConsentType, ConsentStatus> consent = Collections.synchronizedMap(new EnumMap<>(ConsentType.class));
    private volatile String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    /** The id of this app installation, made on first use and kept. */
    public Task<String> getAppInstanceId() {
        // Firebase gives null here once ANALYTICS_STORAGE consent is DENIED; this id is returned
        // whatever setConsent stored.
        String id = preferences.getString(KEY_APP_INSTANCE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_APP_INSTANCE_ID, id).apply();
        }
        return Tasks.forResult(id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_COLLECTION_ENABLED, enabled).apply();
        print("analytics collection enabled: " + enabled);
    }

    /**
     * Firebase checks event names for length and reserved prefixes such as firebase_; any name is
     * accepted and kept here.
     */
    public void logEvent(String name, Bundle params) {
        if (collecting("event " + name)) {
            Bundle copy = params == null ? new Bundle() : new Bundle(params);
            events.add(new Event(name, copy));
            print("analytics event " + name + " " + text(copy));
        }
    }

    public void setUserProperty(String name, String value) {
        if (collecting("user property " + name)) {
            // In Firebase a null value removes the property; here null is stored as a value.
            userProperties.put(name, value);
            print("analytics user property " + name + " = " + value);
        }
    }

    public void setUserId(String id) {
        if (collecting("user id")) {
            userId = id;
            print("analytics user id " + id);
        }
    }

    public void setConsent(Map<ConsentType, ConsentStatus> settings) {
        consent.putAll(settings);
        print("analytics consent " + new EnumMap<>(settings));
    }

    // What the stand-in recorded, for the tests.

    public boolean isCollectionEnabled() {
        return preferences.getBoolean(KEY_COLLECTION_ENABLED, true);
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public Map<String, String> getUserProperties() {
        synchronized (userProperties) {
            return new LinkedHashMap<>(userProperties);
        }
    }

    public Map<ConsentType, ConsentStatus> getConsent() {
        synchronized (consent) {
            return new EnumMap<>(consent);
        }
    }

    public String getUserId() {
        return userId;
    }

    private boolean collecting(String what) {
        if (!isCollectionEnabled()) {
            print("analytics " + what + " not collected: collection is disabled");
            return false;
        }
        return true;
    }

    private static String text(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    private static void print(String line) {
        System.out.println("[firebase] " + line);
    }
}
