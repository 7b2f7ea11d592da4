package deeplink;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;

import java.util.HashMap;
import java.util.Map;

import linkcallback.ShortLinkCallback2;

/**
 * The short-link manager that the SDK's modules share: the written deeplink.ShortLinkManager
 * (whose constructor is protected) as one process-wide object. The core's lifecycle hooks map to
 * the manager's own jobs: onResume reads the link that opened the activity, onDestroy drops the
 * callbacks and cached payloads.
 */
public class ShortLinkManager2 extends ShortLinkManager {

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
        parseAppLinkIntent();
    }

    public void onDestroy() {
        payloadCallbacks.clear();
        clearCaches();
    }
}
