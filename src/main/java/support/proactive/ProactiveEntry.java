/*
 * Pairs a name with its ProactiveConfig; both are set once in the constructor.
 */
package support.proactive;

public class ProactiveEntry {
    public final String name;
    public final ProactiveConfig config;

    public ProactiveEntry(String name, ProactiveConfig config) {
        this.name = name;
        this.config = config;
    }
}
