/*
 * Holds no state: the constructor keeps neither argument, open and close have no effect, and the
 * static block's map is discarded.
 */
package app.stub;

import java.util.HashMap;

import com.caltanix.sdk.marketing.adjust.CGAdjustHelper.AdjustDeepLinkDelegate;

public class LinkHolder {
    static {
        new HashMap<>();
    }

    public LinkHolder(String deeplinkUrl, AdjustDeepLinkDelegate adjustDeepLinkDelegate) {
    }

    public void open() {
    }

    public void close() {
    }
}
