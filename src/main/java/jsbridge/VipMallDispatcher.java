package jsbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

    /**
     * Runs the asset script in the page, with its bridge object renamed from originalName to
     * bridgeName. A missing asset injects nothing.
     */
    public static void injectJavascriptFile(WebView view, String assetName, String originalName, String bridgeName) {
        StringBuilder script = new StringBuilder();
        try (InputStream in = view.getContext().getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // a line comment would swallow the rest of the one-line javascript: URL
                if (!line.trim().startsWith("//")) {
                    script.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        view.loadUrl("javascript:" + script.toString().replace(originalName, bridgeName));
    }
}
