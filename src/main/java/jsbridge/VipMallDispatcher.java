package jsbridge;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import callback.ShortLinkCallback2;
import deeplink.ShortLinkManager;

/**
 * Fetches the payload of a VIP-mall login link from the short-link server (the Adjust payload
 * URL) and hands it to the Adjust payload callback under the VipMall type. When the server gives
 * none, the payload carried in the link itself is used.
 */
public class VipMallDispatcher {

    private static final VipMallDispatcher instance = new VipMallDispatcher();

    public static VipMallDispatcher getInstance() {
        return instance;
    }

    public void requestPayload(String code, String requestUrl, final Uri uri, final CGBuildShortLinkType type, final ShortLinkCallback2 callback) {
        if (TextUtils.isEmpty(requestUrl)) {
            callback.onPayload(null, ShortLinkManager.getDecodedParam(uri, "payload"), type);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        String biBaseData = ShortLinkManager.getBiBaseData("");
        if (!TextUtils.isEmpty(biBaseData)) {
            params.put("bi_data", biBaseData);
        }
        UrlRequestUtils.sendRequestWithExtParams(requestUrl, params, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject param = data.optJSONObject("param");
                String payload = param != null ? param.optString("payload") : "";
                if (TextUtils.isEmpty(payload)) {
                    payload = ShortLinkManager.getDecodedParam(uri, "payload");
                }
                callback.onPayload(null, payload, type);
            }

            @Override
            public void onFail(CGError error) {
                callback.onPayload(error, ShortLinkManager.getDecodedParam(uri, "payload"), type);
            }
        });
    }
}
