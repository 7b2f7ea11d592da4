package bridgeprotocol;

import com.google.gson.JsonElement;

/** The answer of a bridge network call: the server's data, or a description of the failure. */
public interface NetworkCallback {
    void onSuccess(JsonElement result);

    void onFailure(String desc);
}
