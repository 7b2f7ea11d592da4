package listener;

import webcall.WebCallRequest;

/**
 * Receives a call the page makes into the game; the game answers it under callbackId.
 */
public interface CallGameCallback {
    void onCallGameCallback(String callbackId, WebCallRequest webCallRequest);
}
