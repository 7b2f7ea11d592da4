package app.stub;

import java.util.HashMap;

import link.LinkDelegate;

/**
 * Keeps no state; the constructor ignores both arguments, and open and close do nothing.
 */
public class LinkHolder {
    static {
        new HashMap<>();
    }

    public LinkHolder(String deeplinkUrl, LinkDelegate adjustDeepLinkDelegate) {
    }

    public void open() {
    }

    public void close() {
    }
}
