package com.caltanix.sdk.rum;

import backend.BackendStandIn;
import backend.RumCollector;

import host.GameHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The game's side for the RUM tests: the host with the backend stand-in serving config_set.json
 * (its URLs pointed at this run's port), and the events the RUM collector received.
 */
class RumHost {

    final GameHost host = new GameHost();

    /** Starts the host, its backend serving this run's config set. */
    void start() throws Exception {
        resetSdk();
        host.start();
        host.backend.setConfigSet(configSet());
        host.play("CGSdkWrapper.setDelegate");
    }

    void install(String environment) throws Exception {
        host.play("CGSdkWrapper.install " + environment);
        host.idle(1500);
    }

    void stop() {
        host.backend.stop();
    }

    /** config_set.json with its stand-in URLs on this run's port. */
    JSONObject configSet() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(BackendStandIn.CONFIG_SET_FILE)), StandardCharsets.UTF_8);
        return new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl()));
    }

    /** Every event posted to the RUM collector, in the order received. */
    List<JSONObject> posted() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (BackendStandIn.Received request : host.backend.received()) {
            if (request.path.equals(RumCollector.PATH)) {
                for (String line : request.body.split("\n")) {
                    events.add(new JSONObject(line));
                }
            }
        }
        return events;
    }

    /**
     * The last posted event of that name whose property key has that value (any value when key is
     * null), or null. The SDK posts its own events too (log lines, its requests).
     */
    JSONObject last(String name, String key, Object value) throws Exception {
        JSONObject found = null;
        for (JSONObject event : posted()) {
            JSONObject properties = event.optJSONObject("properties");
            if (event.getString("event").equals(name)
                    && (key == null || properties != null && String.valueOf(value).equals(properties.optString(key)))) {
                found = event;
            }
        }
        return found;
    }

    /** CGSdk and the sender keep their state in statics, which outlive a Robolectric test. */
    static void resetSdk() throws Exception {
        GameHost.resetSdk();
        Field retries = RumStorageSmart.class.getDeclaredField("retry_times");
        retries.setAccessible(true);
        ((AtomicInteger) retries.get(null)).set(0);
        GameHost.RECEIVED.clear();
    }
}
