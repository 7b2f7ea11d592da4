package jsbridge;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * One bridge message between the page and the native side, in the JSON form the bridge script
 * reads and writes: a call (handlerName, data and the callbackId its answer goes to) or an answer
 * (responseId, responseData).
 */
public class ClientCaller {
    public String callbackId;
    public String responseId;
    public String responseData;
    public String data;
    public String handlerName;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static List<ClientCaller> toArrayList(String json) {
        return new Gson().fromJson(json, new TypeToken<List<ClientCaller>>() {
        }.getType());
    }
}
