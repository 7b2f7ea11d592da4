package linkcallback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * Receives the payload a short link of the given type carried, or the error that stopped it.
 */
public interface ShortLinkCallback2 {

    void onPayLoadResult(CGError error, String data, CGBuildShortLinkType type);
}
