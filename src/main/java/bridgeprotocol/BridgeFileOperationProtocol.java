package bridgeprotocol;

/** A screen's file operations for its page; the web view keeps none of its own yet. */
public interface BridgeFileOperationProtocol {
}
