/*
 * Process-wide static map from an interface class to its implementation. Registering again for the
 * same class replaces the earlier entry, and all three getters do the same lookup.
 */
package modules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services that one module offers another, found by their interface.
 */
public class ModuleRegistry {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> api, T service) {
        services.put(api, service);
    }

    public static <T> T get(Class<T> api) {
        // Returns null when nothing is registered for the class.
        return api.cast(services.get(api));
    }

    public static <T> T getService(Class<T> api) {
        return get(api);
    }

    public static <T> T getModule(Class<T> api) {
        return get(api);
    }
}
