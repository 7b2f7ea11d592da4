package sdk.session;

import com.caltanix.sdk.CGResultCallback;

import daldazo.DaldazoCodeResponse;

import org.json.JSONObject;

/**
 * Each call returns nothing directly and reports its outcome only through the supplied callback.
 */
public interface SdkSessionApi {

    void fetchSession(CGResultCallback<DaldazoCodeResponse> callback);

    void requestWithParams(String type,
                                             String translate,
                                             CGResultCallback<JSONObject> callback);

    /**
     * The availability result arrives as a Boolean through the callback.
     */
    void checkAvailable(CGResultCallback<Boolean> callback);

    void requestWithParamsAlt(String authHeader,
                                                 String index,
                                                 CGResultCallback<JSONObject> callback);
}
