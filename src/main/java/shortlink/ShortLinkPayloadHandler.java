/*
 * Turns an incoming short-link URI into a payload string for a callback. handleUri drops null and
 * opaque URIs, and handleScheme reads the code query parameter. requestPayload posts that code to
 * the configured URL, and the asynchronous result reaches the callback through parseResponse on
 * success or onRequestError on failure. Each path that reaches the callback passes the link type
 * from the config, and the payload field records the last value found.
 */
package shortlink;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import deeplink.ShortLinkHandler;
import deeplink.ShortLinkManager;
import deeplink.ShortLinkManager2;

import callback.ShortLinkCallback2;

public class ShortLinkPayloadHandler implements ShortLinkHandler {
    /**
     * The URL and type are copied out of this in the constructor, so later changes to the config
     * object do not reach the request or the callbacks.
     */
    public ShortLinkInfo config;
    private final String requestUrl;
    private final CGBuildShortLinkType shortLinkType;
    /**
     * May be null. handleScheme checks it first, and every later method dereferences it without
     * checking, relying on that first check.
     */
    private final ShortLinkCallback2 handler;

    /**
     * Written only by parseResponse and onRequestError once a request finishes, so it stays null
     * until then.
     */
    private String payload = null;

    public ShortLinkPayloadHandler(ShortLinkCallback2 callback, ShortLinkInfo shortLinkInfo) {
        config = shortLinkInfo;
        requestUrl = shortLinkInfo.getRequestUrl();
        shortLinkType = shortLinkInfo.getType();
        handler = callback;
    }

    private void handleScheme(Uri uri) {
        if (handler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("handlePayloadScheme")
                    .logs("handlePayloadScheme Handler is null:CGBuildShortLinkTypeScheme")
                    .build());
        } else {
            // A URI whose code parameter is missing or empty stops here, and the handler is not
            // called at all.
            String payloadCode = uri.getQueryParameter("code");
            if (!TextUtils.isEmpty(payloadCode)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "Scheme")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("handlePayloadScheme")
                        .logs("Scheme Is Active get_payload:code= " + payloadCode)
                        .build());
                requestPayload(uri, payloadCode);
            }
        }
    }

    private void requestPayload(Uri uri, String payloadCode) {
        // Without a request URL no request is sent; the handler gets a payload-failed error with
        // an empty payload, and the error is then logged.
        if (TextUtils.isEmpty(requestUrl)) {
            CGError error = CGError.FacebookGetPayloadFailed;
            error.setExtra("get wrong requestUrl from fpcs config!");
            handler.onPayload(error, "", shortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(error.toJsonString())
                    .build());
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("code", payloadCode);
            params.put("type", "app");
            // bi_data is added only when non-empty, so for code abc with no BI data the request
            // carries just code=abc and type=app.
            String biData = ShortLinkManager.getBiBaseData("");
            if (!TextUtils.isEmpty(biData)) {
                params.put("bi_data", biData);
            }
            // The request completes later, so the handler is called from these callbacks rather
            // than before this method returns.
            UrlRequestUtils.sendRequestWithExtParams(requestUrl, params, new ResultCallback() {
                @Override
                public void onFail(CGError error) {
                    onRequestError(error, uri);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    parseResponse(data);
                }
            });
        }
    }

    private void parseResponse(JSONObject data) {
        // For example, {"param":{"payload":"x"}} gives the handler x with no error. A missing
        // param object or an empty payload both give an empty payload, also with no error.
        JSONObject paramsObj = data.optJSONObject("param");
        if (paramsObj == null) {
            handler.onPayload(null, "", shortLinkType);
            return;
        }
        // optString returns an empty string when the key is absent, which the check below treats
        // the same as an empty payload.
        payload = paramsObj.optString("payload");
        if (!TextUtils.isEmpty(payload)) {
            handler.onPayload(null, payload, shortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseResponseCodeTOPayload")
                    .eTag("Success")
                    .logs("ParseResponseCodeTOPayload success:payload= " + payload)
                    .build());
        } else {
            handler.onPayload(null, "", shortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("get_payload")
                    .eTag("onSuccess")
                    .logs("get image short link error: payload is null")
                    .build());
        }
    }

    private void onRequestError(CGError error, Uri uri) {
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .methodName("parseResponseError")
                .logs("parseResponseError onFail " + error.toJsonString())
                .build());
        // On request failure, fall back to a payload carried in the URI; if that is empty too, the
        // handler receives the error with an empty payload.
        payload = ShortLinkManager.getDecodedParam(uri, "payload");
        if (!TextUtils.isEmpty(payload)) {
            handler.onPayload(null, payload, shortLinkType);
        } else {
            handler.onPayload(error, "", shortLinkType);
        }
    }

    @Override
    public void handleUri(Uri uri) {
        if (uri != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseSchemePayload")
                    .logs("url is " + uri)
                    .build());
            // android.net.Uri.getQueryParameter throws for opaque URIs such as mailto:x, so they
            // are dropped here before handleScheme reads the code.
            if (uri.isOpaque()) {
                return;
            }
            handleScheme(uri);
        }
    }
}
