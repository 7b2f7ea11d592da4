package deeplink;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;

import java.util.HashMap;
import java.util.Map;

import linkcallback.ShortLinkCallback2;

/**
 * The short-link manager that the SDK's modules share. Its link jobs (building short links,
 * payloads of incoming links) are brought in with the links area; the core calls only its
 * lifecycle hooks.
 */
public class ShortLinkManager2 {

    public static final String TAG = "ShortLinkManager";

    private static final ShortLinkManager2 instance = new ShortLinkManager2();

    public static ShortLinkManager2 getInstance() {
        return instance;
    }

    private final Map<CGBuildShortLinkType, ShortLinkCallback2> payloadCallbacks = new HashMap<>();

    /**
     * Registers who gets the payload of short links of info's type (the web shop's link, for
     * one); the links area resolves incoming links into payloads.
     */
    public void requestShortLink(ShortLinkInfo info, ShortLinkCallback2 callback) {
        payloadCallbacks.put(info.getType(), callback);
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
