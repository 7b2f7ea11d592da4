package support.proactive;

import java.util.Map;

/**
 * Provides a set of data as a map.
 */
public interface ProactiveParams {

    /**
     * @return the {@code Map<String, Object>} containing the data
     */
    Map<String, Object> toMap();
}
