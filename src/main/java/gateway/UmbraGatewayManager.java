package gateway;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the gateway settings that the CDN bootstrap delivers (umbra_gateway) together with the
 * packaged gateway JSON decrypted for the current environment.
 */
public class UmbraGatewayManager {

    private static String gatewayConfig;
    private static JSONObject gateway;
    private static boolean log;

    public static synchronized void init(Context context, String umbraGatewayJson, JSONObject decryptedGateway, boolean isLog) {
        gatewayConfig = umbraGatewayJson;
        gateway = decryptedGateway;
        log = isLog;
    }
}
