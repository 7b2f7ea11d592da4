/*
 * Provides one lazily created, process-wide ConfigManager and lets callers replace the JSON
 * configuration it holds.
 */
package config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ConfigManager {

    private static volatile ConfigManager instance;

    private volatile JSONObject config;

    private final AtomicBoolean loaded = new AtomicBoolean(false);

    private boolean enabled = false;

    private final List<Object> listeners = new ArrayList<>();

    private final Object lock = new Object();

    public static ConfigManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, the
        // inner check stops two racing threads from both constructing one, and volatile makes the
        // finished object visible to other threads.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

}
