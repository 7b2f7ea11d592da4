package bridgeprotocol;

import android.content.Context;

import com.google.gson.JsonObject;

/** Where the page's key-value pairs are kept (dataStore_*). */
public interface BridgeDataStorageProtocol {
    void saveKeyValuePairs(Context context, String data) throws Exception;

    JsonObject getKeyValuePairs(Context context, String data) throws Exception;

    void removeKeyValuePairs(Context context, String data) throws Exception;
}
