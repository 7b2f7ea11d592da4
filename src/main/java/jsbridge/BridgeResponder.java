package jsbridge;

/**
 * Receives the answer to a bridge message: the page's answer to a native call, or the native
 * answer that goes back to the page.
 */
public interface BridgeResponder {
    void respond(String data);
}
