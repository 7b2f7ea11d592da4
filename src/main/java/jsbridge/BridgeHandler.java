package jsbridge;

/**
 * A native handler the page calls by name through the bridge: it gets the page's data and answers
 * through the responder.
 */
public interface BridgeHandler {
    void handle(String data, BridgeResponder responder);
}
