package deeplink;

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

    public void onResume() {
    }

    public void onDestroy() {
    }
}
