package deeplink;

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

    public void onResume() {
        parseAppLinkIntent();
    }

    public void onDestroy() {
        clearCaches();
    }
}
