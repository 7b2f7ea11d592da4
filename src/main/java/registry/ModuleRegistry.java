package registry;

/**
 * The same registry as modules.ModuleRegistry, under the name other modules use.
 */
public class ModuleRegistry {

    public static <T> void register(Class<T> api, T service) {
        modules.ModuleRegistry.register(api, service);
    }

    public static <T> T getModule(Class<T> api) {
        return modules.ModuleRegistry.getModule(api);
    }
}
