package gateway;

import android.content.Context;

import app.http.OkHttpHttpClient;

import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkConfigBuilder;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.support.NetworkLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the gateway settings that the CDN bootstrap delivers (umbra_gateway) together with the
 * packaged gateway JSON decrypted for the current environment, and starts the network client
 * (NetworkClient, which the web cashier's requests go through) on them: umbra_gateway is
 * {"host": the gateway's URL, "backup_hosts": [URLs tried after it], "public_key_url": where the
 * client fetches the gateway's RSA public key}.
 */
public class UmbraGatewayManager {

    private static String gatewayConfig;
    private static JSONObject gateway;
    private static boolean log;

    public static synchronized void init(Context context, String umbraGatewayJson, JSONObject decryptedGateway, boolean isLog) throws Exception {
        gatewayConfig = umbraGatewayJson;
        gateway = decryptedGateway;
        log = isLog;
        JSONObject settings = new JSONObject(umbraGatewayJson);
        NetworkConfigBuilder config = new NetworkConfigBuilder(context, NetworkUrl.parse(settings.getString("host")), null)
                .setOverrideUrl(NetworkUrl.parse(settings.getString("public_key_url")))
                .setHttpClient(new OkHttpHttpClient());
        JSONArray backups = settings.optJSONArray("backup_hosts");
        for (int i = 0; backups != null && i < backups.length(); i++) {
            config.fallbackUrls.add(NetworkUrl.parse(backups.getString(i)));
        }
        config.logLevel = isLog ? NetworkLogger.Level.debug : NetworkLogger.Level.error;
        NetworkClient.getInstance().initialize(config);
    }
}
