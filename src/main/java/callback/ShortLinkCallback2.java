package callback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * Receives the payload of an incoming short link, with the kind of link it came from.
 */
public interface ShortLinkCallback2 {
    void onPayload(CGError error, String payload, CGBuildShortLinkType type);
}
