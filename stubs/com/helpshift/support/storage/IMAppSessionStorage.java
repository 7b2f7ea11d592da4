package com.helpshift.support.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Helpshift SDK's in-memory session values; its screens keep the showing screen
 * under "current_open_screen" (an AppSessionConstants.Screen), null when none shows.
 */
public final class IMAppSessionStorage {

    private static final IMAppSessionStorage INSTANCE = new IMAppSessionStorage();
    private final Map<String, Object> values = new HashMap<>();

    public static IMAppSessionStorage getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
