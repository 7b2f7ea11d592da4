package bridgeprotocol;

/**
 * The network calls a screen makes for its page; each takes the page's JSON parameters.
 */
public interface BridgeNetworkProtocol {
    /** network_request */
    void requestWithParamString(String param, NetworkCallback callback);

    /** network_downloadImageToAlbum: downloads a file into the pictures folder. */
    void uploadToPictures(String param, NetworkCallback callback);

    /** network_uploadFile */
    void uploadFile(String param, NetworkCallback callback);

    /** network_downloadFile */
    void downloadFile(String param, NetworkCallback callback);
}
