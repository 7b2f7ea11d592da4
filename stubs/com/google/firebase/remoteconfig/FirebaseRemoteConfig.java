package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Firebase Remote Config (Google's service, not rebuilt here). It keeps three sets of
 * values as the service does: the defaults (from a defaults XML resource or a map; each call
 * replaces them), the last fetched values, and the active ones, which activate replaces with the
 * fetched values when these are newer. Getters read the active values over the defaults; a key
 * with neither reads "".
 * <p>
 * fetch asks the backend stand-in instead of Google's server: GET /remote_config on the host of
 * the app's "constants" setting (its fpcsDomainUrl), answered with a JSON object of key to value.
 * Within the minimum fetch interval (12 hours unless the settings say otherwise) a fetch after a
 * successful one is served from the values already fetched, without a request. Each step prints
 * a "[firebase] …" line. One instance per application, taken from the running application.
 */
public class FirebaseRemoteConfig {

    static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12 * 60 * 60;
    private static final String FETCH_PATH = "/remote_config";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-remote-config");
        thread.setDaemon(true);
        return thread;
    });
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchedAt;
    private Map<String, String> active = new HashMap<>();
    private long activeFetchedAt;
    private long minimumFetchIntervalInSeconds = DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Context application = ActivityThread.currentApplication();
        if (instance == null || instance.context != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        print("remote config minimum fetch interval " + minimumFetchIntervalInSeconds + " s");
        return Tasks.forResult(null);
    }

    /** The defaults from an XML resource: defaultsMap / entry / key, value. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        values.put(key, value);
                    }
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            print("remote config defaults from XML failed: " + e);
            return Tasks.forException(e);
        }
        defaults = values;
        print("remote config defaults " + new TreeMap<>(values));
        return Tasks.forResult(null);
    }

    /** The defaults from a map; each value is taken as its text. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> map) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            values.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value));
        }
        defaults = values;
        print("remote config defaults " + new TreeMap<>(values));
        return Tasks.forResult(null);
    }

    /** Clears the defaults, the fetched and the active values. */
    public synchronized Task<Void> reset() {
        defaults = new HashMap<>();
        fetched = null;
        fetchedAt = 0;
        active = new HashMap<>();
        activeFetchedAt = 0;
        print("remote config reset");
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        long sinceLastFetch = System.currentTimeMillis() - fetchedAt;
        if (fetched != null && sinceLastFetch < minimumFetchIntervalInSeconds * 1000) {
            print("remote config fetch served from the last fetch (" + sinceLastFetch / 1000 + " s ago)");
            return Tasks.forResult(null);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                Map<String, String> values = download();
                synchronized (this) {
                    fetched = values;
                    fetchedAt = System.currentTimeMillis();
                }
                print("remote config fetched " + new TreeMap<>(values));
                source.setResult(null);
            } catch (Exception e) {
                print("remote config fetch failed: " + e.getMessage());
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** true when fetched values newer than the active ones were made active. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedAt <= activeFetchedAt) {
            print("remote config activate: nothing newer to activate");
            return Tasks.forResult(false);
        }
        active = new HashMap<>(fetched);
        activeFetchedAt = fetchedAt;
        print("remote config activated " + new TreeMap<>(active));
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(unused -> activate());
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new TreeMap<>();
        for (String key : keys()) {
            String value = getString(key);
            all.put(key, () -> value);
        }
        return all;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : keys()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    private Set<String> keys() {
        Set<String> keys = new TreeSet<>(defaults.keySet());
        keys.addAll(active.keySet());
        return keys;
    }

    private Map<String, String> download() throws Exception {
        int id = context.getResources().getIdentifier("constants", "string", context.getPackageName());
        Uri base = Uri.parse(new JSONObject(context.getString(id)).getString("fpcsDomainUrl"));
        URL url = new URL(base.getScheme() + "://" + base.getEncodedAuthority() + FETCH_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("remote config server answered HTTP " + status);
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new JSONObject(read(in));
            }
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> names = answer.keys(); names.hasNext(); ) {
                String name = names.next();
                values.put(name, answer.getString(name));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void print(String line) {
        System.out.println("[firebase] " + line);
    }
}
