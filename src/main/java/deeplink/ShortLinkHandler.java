package deeplink;

import android.net.Uri;

/**
 * A delegate the manager hands incoming web-shop links to.
 */
public interface ShortLinkHandler {
    void handleUri(Uri uri);
}
