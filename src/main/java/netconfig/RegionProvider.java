package netconfig;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * The player's region as the config server told it (country_code).
 */
public class RegionProvider {

    public static String getRegionCode() {
        return ContextConstantUtils.country_code;
    }
}
