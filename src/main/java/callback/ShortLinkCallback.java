package callback;

import com.caltanix.sdk.CGError;

/**
 * Answer of a short-link build: the link, or an error (the link is then "" or null).
 */
public interface ShortLinkCallback {
    void onResult(CGError error, String shortLink);
}
