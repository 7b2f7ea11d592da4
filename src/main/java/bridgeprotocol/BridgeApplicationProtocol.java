package bridgeprotocol;

import com.google.gson.JsonObject;

/** What a screen tells its page about the app (the page's app_getAppInfo). */
public interface BridgeApplicationProtocol {
    JsonObject registerMethod();
}
