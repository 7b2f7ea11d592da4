package listener;

import webcall.WebCallRequest;
import webcall.WebCallResponse;

/**
 * Receives the page's answer to a call the game made into it.
 */
public interface CGSIDWebCallback {
    void onCallDALDAZOWebCallback(WebCallRequest webCallRequest, WebCallResponse webCallResponse);
}
