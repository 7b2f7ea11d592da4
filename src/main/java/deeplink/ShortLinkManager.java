/*
 * Turns incoming deep links into payloads for callbacks registered per CGBuildShortLinkType, and
 * also builds new short links over the network. parseAppLinkIntent, or parseDelayDeeplink for a
 * deferred link, reads the link and routes it by its cg_type query parameter. Each route gets a
 * code from the link and turns it into a payload, either from the link's own "payload" parameter
 * or from a signed network lookup. registerPayloadHandler stores the callbacks and endpoints that
 * those routes read. A payload that arrives before its callback is kept in payloads and handed
 * over once the callback registers. Install and login reports go out by reflection, while the
 * sender id and token are kept in local storage.
 */
package deeplink;

import common.strings.StringTable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.internal.ResultCallback;
import com.caltanix.sdk.internal.UrlRequestUtils;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import shortlink.ShortLinkPayloadHandler;
import callback.ShortLinkCallback;
import callback.ShortLinkCallback2;
import jsbridge.VipMallDispatcher;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is protected, so instances come from a subclass or the same package. Every map
 * below is keyed by link type, and the parse methods and registerPayloadHandler may run in either
 * order.
 */
public class ShortLinkManager {
    /**
     * Callbacks registered through registerPayloadHandler. A key may map to a null callback, which
     * a plain HashMap allows, so lookups check both containsKey and null.
     */
    private HashMap<CGBuildShortLinkType, ShortLinkCallback2> handlers = new HashMap<>(4);
    /**
     * The last non-empty payload per type. A new link or lookup for a type first removes the old
     * entry, so a stale payload is not replayed to a callback that registers later.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> payloads = new ConcurrentHashMap<>(4);
    /**
     * The request URL from the most recent registration that supplied one, whatever its type.
     * requestPayloadFromNetwork uses it for codes taken from a link's path and gives up when it is
     * empty.
     */
    private String requestUrl = "";
    /**
     * Per-type endpoint used by fetchFacebookPayload and by the vip mall route. An entry is set
     * only when the registration's request URL is non-empty.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> requestUrls = new ConcurrentHashMap<>(4);
    /**
     * Code parsed from the most recent link per type, sent as "code" by fetchFacebookPayload. An
     * adjust link without a code stores "" here, because ConcurrentHashMap rejects null values.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> codes = new ConcurrentHashMap<>(4);
    /**
     * Only the adjust route writes here. The stored link's "payload" query parameter is the
     * fallback when there is no code or the lookup fails.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, Uri> uris = new ConcurrentHashMap<>(4);
    /**
     * Handlers for the two web shop types. registerPayloadHandler puts those types here instead of
     * in handlers, and mobile_native links are handed to them.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, ShortLinkHandler> delegates = new ConcurrentHashMap<>();

    protected ShortLinkManager() {
    }

    /**
     * Accepts a non-empty string made only of lowercase ASCII letters; matches() must cover the
     * whole string, so "abc" passes while "Abc" or "ab1" fail. The empty check comes first because
     * the pattern on its own would accept "".
     */
    private boolean isValidCode(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return Pattern.compile("[a-z]*").matcher(str).matches();
    }

    /**
     * Returns null unless both sender_id and code are non-empty. Otherwise it builds the report
     * object with scene, adgroup, campaign and creative defaulting to "", plus sender_id and
     * token, where token is the code. For example, ?code=abc&sender_id=42 gives
     * {"scene":"","adgroup":"","campaign":"","creative":"","sender_id":"42","token":"abc"}.
     */
    private JsonObject buildShortLinkParams(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scene = getDecodedParam(uri, "scene");
        String campaign = getDecodedParam(uri, "campaign");
        String creative = getDecodedParam(uri, "creative");
        String adgroup = getDecodedParam(uri, "adgroup");
        String code = getDecodedParam(uri, "code");
        String senderId = getDecodedParam(uri, "sender_id");
        JsonObject jsonObject = null;
        if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(code)) {
            jsonObject = new JsonObject();
            if (scene == null) {
                scene = "";
            }
            jsonObject.addProperty("scene", scene);
            if (adgroup == null) {
                adgroup = "";
            }
            jsonObject.addProperty("adgroup", adgroup);
            if (campaign == null) {
                campaign = "";
            }
            jsonObject.addProperty("campaign", campaign);
            jsonObject.addProperty("creative", creative != null ? creative : "");
            if (!TextUtils.isEmpty(senderId)) {
                jsonObject.addProperty("sender_id", senderId);
            }
            if (!TextUtils.isEmpty(code)) {
                jsonObject.addProperty("token", code);
            }
        }
        return jsonObject;
    }

    /**
     * Hands a mobile_native link to the delegate registered for its action. webshop_cn_login is
     * checked before webshop_login. An unknown action, or a type with no registered delegate,
     * drops the link without caching it.
     */
    private void dispatchDelegateUri(Uri uri) {
        if (uri == null) {
            return;
        }
        CGBuildShortLinkType resolveWebShopType = resolveWebShopType(uri);
        if (resolveWebShopType != null) {
            // The payment flag is set only for the non-CN web shop type when IS_CHINA is false,
            // and it is set before the delegate runs so the delegate can already see it.
            boolean isWebShop = CGBuildShortLinkType.CGBuildShortLinkTypeWebShop.equals(resolveWebShopType) && !ContextConstantUtils.IS_CHINA;
            if (isWebShop) {
                ContextConstantUtils.setNormalKV("WEB_SHOP_PAYMENT_FLAG", Boolean.TRUE);
            }
            ShortLinkHandler shortLinkHandler = this.delegates.get(resolveWebShopType);
            if (shortLinkHandler != null) {
                shortLinkHandler.handleUri(uri);
            }
        }
    }

    /**
     * Sends the build request for a new short link and reports its outcome through
     * shortLinkCallback. The caller's map is changed in place: bi_data is added before the
     * signature is computed, so the signature covers it. A parsed response goes to
     * onShortLinkResponse, and a transport error becomes FailedToConnectToAccountServer carrying
     * the error's message.
     */
    private void requestShortLink(String str, Map<String, String> map, ShortLinkCallback shortLinkCallback) {
        String biBaseData = getBiBaseData("");
        if (!TextUtils.isEmpty(biBaseData)) {
            map.put("bi_data", biBaseData);
        }
        LogUtil.terminal(LogUtil.LogType.d, null, ShortLinkManager2.TAG, String.format("BuildShortLink Request URL: %s \n Request parameters: %s", str, map));
        CGJsonRequest cGJsonRequest = new CGJsonRequest(str, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject) {
                ShortLinkManager.this.onShortLinkResponse(jSONObject, map, shortLinkCallback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                CGError cGError = CGError.FailedToConnectToAccountServer;
                cGError.setExtra(volleyError.getLocalizedMessage());
                shortLinkCallback.onResult(cGError, "");
            }
        });
        NetworkExtendedParams networkExtendedParams = new NetworkExtendedParams();
        networkExtendedParams.module = CGBaseLogBean.TOOLS_MODULE;
        cGJsonRequest.setNetworkExtendedParameters(networkExtendedParams);
        // The signature must be computed after the map is final. Any parameter added after this
        // line would not be covered by it.
        cGJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(map));
        // Volley's DefaultRetryPolicy with a 20000 ms timeout, one retry and multiplier 1.0 grows
        // the timeout by itself on retry. The first attempt waits 20 s and the retry waits 40 s.
        cGJsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        NetworkUtils.add(cGJsonRequest);
    }

    /**
     * Reports an install from a link's parameters, and a login as well when a user is already
     * signed in. Nothing happens unless buildShortLinkParams finds both sender_id and code. Any
     * exception from a reflective call is printed and the flow goes on, so the storage writes
     * still happen.
     */
    private void handleInstallLink(Uri uri) {
        if (uri == null) {
            return;
        }
        String code = getDecodedParam(uri, "code");
        String senderId = getDecodedParam(uri, "sender_id");
        JsonObject buildShortLinkParams = buildShortLinkParams(uri);
        if (buildShortLinkParams != null) {
            try {
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "installedFromShortLinkInner", new Class[]{String.class}, new Object[]{buildShortLinkParams.toString()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            // sender_id and token are saved before the login check. When no user id is known yet,
            // they stay in local storage after this method returns.
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_SENDER_ID, senderId);
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_TOKEN, code);
            // With a signed-in user, the same object gains receiver_id and new_user "0" and is
            // reported as a login. The stored values are then wiped, since that report has already
            // been made.
            if (!TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
                buildShortLinkParams.addProperty("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
                buildShortLinkParams.addProperty("new_user", "0");
                try {
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "loginFromShortLinkInner", new Class[]{String.class}, new Object[]{buildShortLinkParams.toString()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_SENDER_ID);
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_TOKEN);
            }
        }
    }

    /**
     * Works like handleInstallLink, but takes sender_id and token directly and passes a HashMap to
     * instance methods on the object returned by getInstance. Either argument being empty makes it
     * return before any report or storage write.
     */
    private void reportShortLinkInstall(String str, String str2) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("sender_id", str);
        hashMap.put("token", str2);
        Object obj = null;
        try {
            // If getInstance fails or returns null, obj stays null and both reports are skipped.
            // The values are still saved, and still wiped when a user is signed in.
            obj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi", "getInstance", null);
            if (obj != null) {
                ReflectionUtils.invokeInstanceMethod(obj, "installedFromShortLink", new Class[]{HashMap.class}, hashMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_SENDER_ID, str);
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_TOKEN, str2);
        if (TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
            return;
        }
        hashMap.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
        hashMap.put("new_user", "0");
        if (obj != null) {
            try {
                ReflectionUtils.invokeInstanceMethod(obj, "loginFromShortLink", new Class[]{HashMap.class}, hashMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_SENDER_ID);
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), ContextConstantUtils.KEY_TOKEN);
    }

    /**
     * URL-decodes as UTF-8 and returns "" for null, empty or undecodable input. Callers pass
     * values from Uri.getQueryParameter, which are already decoded once, so a raw %2520 arrives as
     * %20 and leaves as a space; '+' also becomes a space.
     */
    public static String urlDecode(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Handles cg_type=adjust links from both the intent and the deferred path. A vip mall login
     * link goes to handleVipMallPayload. Any other link is first passed to the reflective open-URL
     * notice and the install report, and its code and URI are then stored for handlePayloadAdjust.
     * Exceptions are logged rather than thrown.
     */
    private void handleAdjustPayload(Uri uri, Intent intent) {
        if (uri == null) {
            return;
        }
        try {
            if (!isVipMallLogin(uri)) {
                notifyAdjustOpenUrl(uri);
                handleInstallLink(uri);
            }
            String uriString = uri.toString();
            if (TextUtils.isEmpty(uriString)) {
                return;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("adjust_deeplink").logs("url is " + uriString).build());
            String queryParameter = uri.getQueryParameter("code");
            // Clearing the intent's data means a later parseAppLinkIntent on the same intent finds
            // no link and does not handle it a second time.
            if (intent != null) {
                intent.setData(null);
            }
            if (isVipMallLogin(uri)) {
                handleVipMallPayload(queryParameter, uri);
                return;
            }
            // Stores "" when there is no code, because ConcurrentHashMap rejects null.
            // handlePayloadAdjust then treats the empty code as "use the link's own payload".
            this.codes.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, TextUtils.isEmpty(queryParameter) ? "" : queryParameter);
            this.uris.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, uri);
            // The old payload is dropped before the new lookup, so getPayloadWithCache cannot
            // return a payload that belongs to an earlier link.
            this.payloads.remove(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
            handlePayloadAdjust();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("ParseAdjustPayload").eTag("error").logs("ParseAdjustPayload error: " + e.getMessage()).build());
        }
    }

    private void handleFacebookPayload(Uri uri, Intent intent) {
        String str;
        if (uri == null) {
            return;
        }
        try {
            String uriString = uri.toString();
            if (TextUtils.isEmpty(uriString)) {
                return;
            }
            String[] split = uriString.split("\\?");
            String[] pathParts = split[0].split("/");
            if ("fbshare".equals(uri.getQueryParameter("cg_type"))) {
                str = uri.getQueryParameter("code");
            } else if (pathParts.length == 4 && "share.example".equals(uri.getHost())) {
                str = pathParts[pathParts.length - 1];
            } else {
                str = null;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("fbshare").logs("path is " + str).build());
            // An invalid or missing code returns here, before the intent is touched, so the link
            // stays in the intent's data.
            if (!isValidCode(str)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("ParseFbPayload").logs("code Mismatch: uri" + uri).build());
                return;
            }
            // The old payload is removed and the new code stored before the lookup. If no callback
            // is registered yet, getPayloadWithType only logs, and registerPayloadHandler later
            // fetches with this stored code.
            this.payloads.remove(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
            this.codes.put(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook, str);
            intent.setData(null);
            if (intent.getExtras() != null) {
                // The al_applink_data extra is removed as well, because parseAppLinkIntent falls
                // back to it when the data is null. Otherwise the same link would be rebuilt on
                // the next parse.
                intent.removeExtra("al_applink_data");
            }
            getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("ParseFbPayload").eTag("error").logs("get image short link error: " + e.getMessage()).build());
        }
    }

    /**
     * Firebase links carry their payload in the link itself, so no network lookup is made. The
     * intent's data is cleared before validation, so even a rejected link is consumed. With a
     * valid code and a non-empty sender_id, the install is reported and a non-empty payload is
     * cached before the callback, if any, receives it.
     */
    private void handleFirebasePayload(Uri uri, Intent intent) {
        ShortLinkCallback2 shortLinkCallback2;
        CGBuildShortLinkType cGBuildShortLinkType = CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
        if (this.handlers.containsKey(cGBuildShortLinkType)) {
            shortLinkCallback2 = this.handlers.get(cGBuildShortLinkType);
        } else {
            shortLinkCallback2 = null;
        }
        if (uri != null && "firebase".equals(uri.getQueryParameter("cg_type"))) {
            intent.setData(null);
            String queryParameter = uri.getQueryParameter("sender_id");
            String queryParameter2 = uri.getQueryParameter("code");
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestPayload_fail").logs(String.format("requestPayload: code %s,sender_id:%s", queryParameter2, queryParameter)).build());
            if (isValidCode(queryParameter2) && !TextUtils.isEmpty(queryParameter)) {
                reportShortLinkInstall(queryParameter, queryParameter2);
                String decodedParam = getDecodedParam(uri, "payload");
                if (TextUtils.isEmpty(decodedParam)) {
                    return;
                }
                // The payload is cached even when no callback exists yet, so that
                // registerPayloadHandler can replay it on registration.
                this.payloads.put(cGBuildShortLinkType, decodedParam);
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestPayload_success").logs("requestPayload: firebase analysis payload is " + decodedParam).build());
                if (shortLinkCallback2 != null) {
                    shortLinkCallback2.onPayload(null, decodedParam, cGBuildShortLinkType);
                    return;
                }
                return;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestPayload_fail").logs("requestPayload: code or senderId dismatch. link:" + uri).build());
        }
    }

    /**
     * Uses the link's path, minus its leading '/', as the code, so /abc gives "abc". A path with
     * more segments, such as /a/b, gives "a/b" and fails isValidCode. A null path skips substring
     * and is then rejected as an invalid code.
     */
    private void parsePathPayload(Uri uri, Intent intent) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            path = path.substring(1);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("ParsePayload").logs("ParsePayload path is " + path).build());
        if (!isValidCode(path)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("ParseFbPayload").logs("ParseFbPayload code Mismatch: uri" + uri).build());
            return;
        }
        requestPayloadFromNetwork(path, intent);
    }

    /**
     * True only when the "action" query parameter equals vip_mall_login; a null URI gives false.
     */
    private boolean isVipMallLogin(Uri uri) {
        if (uri == null) {
            return false;
        }
        return "vip_mall_login".equals(uri.getQueryParameter("action"));
    }

    /**
     * Same test as matchesAction("webshop_cn_login", uri). Any exception while reading the
     * parameter counts as no match.
     */
    private boolean isWebShopCnLogin(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            return "webshop_cn_login".equals(uri.getQueryParameter("action"));
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Compares the "action" parameter with str. A null str throws inside the try and therefore
     * yields false rather than an exception.
     */
    private boolean matchesAction(String str, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            return str.equals(uri.getQueryParameter("action"));
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Passes the link by reflection to the open-URL method named in the string. A failure is
     * printed and does not stop the install report that follows.
     */
    private void notifyAdjustOpenUrl(Uri uri) {
        try {
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "appWillOpenUrl", new Class[]{Uri.class}, new Object[]{uri});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the parameter names, so a key present without a value still counts. Android's Uri
     * throws UnsupportedOperationException for opaque URIs such as mailto: ones, and that case
     * returns false.
     */
    public static boolean hasQueryParameter(Uri uri, String str) {
        if (uri == null || str == null) {
            return false;
        }
        try {
            return uri.getQueryParameterNames().contains(str);
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Maps the "type" field of a lookup response to a link type, with null for any other string. A
     * Java switch on a null String throws, but the caller passes optString, which gives "" for a
     * missing field.
     */
    public static CGBuildShortLinkType parseShortLinkType(String str) {
        switch (str) {
            case "adjust":
                return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
            case "fbshare":
                return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
            case "firebase":
                return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
            default:
                return null;
        }
    }

    /**
     * Reads the BI base properties by reflection. The result is null if the call fails, so every
     * caller adds bi_data only when the value is non-empty.
     */
    public static String getBiBaseData(String str) {
        String str2 = null;
        try {
            str2 = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getBiBaseDataProperties", new Class[]{String.class}, new Object[]{str});
            return str2;
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
    }

    /**
     * The CN action is tested first; an action matching neither web shop value gives null.
     */
    private CGBuildShortLinkType resolveWebShopType(Uri uri) {
        if (matchesAction("webshop_cn_login", uri)) {
            return CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN;
        }
        if (matchesAction("webshop_login", uri)) {
            return CGBuildShortLinkType.CGBuildShortLinkTypeWebShop;
        }
        return null;
    }

    /**
     * Resolves a code taken from a link's path by posting code, type "app" and optional bi_data to
     * requestUrl. The response's "type" decides which link type the code belongs to. Its
     * param.action and param.payload decide how the payload is delivered. A failure is only
     * logged: no callback runs and the intent keeps its data.
     */
    private void requestPayloadFromNetwork(final String str, final Intent intent) {
        if (TextUtils.isEmpty(this.requestUrl)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).logs("requestPayloadUrl is empty").build());
            return;
        }
        final Map hashMap = new HashMap();
        hashMap.put("code", str);
        hashMap.put("type", "app");
        String biBaseData = getBiBaseData("");
        if (!TextUtils.isEmpty(biBaseData)) {
            hashMap.put("bi_data", biBaseData);
        }
        LogUtil.terminal(LogUtil.LogType.d, null, ShortLinkManager2.TAG, String.format("Request URL: %s \n Request parameters: %s", this.requestUrl, hashMap));
        UrlRequestUtils.sendRequestWithExtParams(this.requestUrl, hashMap, new ResultCallback() {
            @Override
            public void onFail(CGError cGError) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("get_payload_from_network").logs("uriAdjust.getQueryParameter(payload) onFail " + cGError.toJsonString()).build());
            }

            @Override
            public void onSuccess(JSONObject jSONObject) {
                String action;
                String payload;
                LogUtil.terminal(LogUtil.LogType.d, null, ShortLinkManager2.TAG, String.format("getDeeplinkParams: %s", jSONObject));
                String optString = jSONObject.optString("type");
                JSONObject optJSONObject = jSONObject.optJSONObject("param");
                if (optJSONObject != null && optJSONObject.has("action")) {
                    action = optJSONObject.optString("action");
                } else {
                    action = null;
                }
                CGBuildShortLinkType parseShortLinkType = ShortLinkManager.parseShortLinkType(optString);
                // For a known type that is not a vip mall login, the old payload is dropped and
                // the path code is recorded under that type. A later getPayloadWithType or
                // registration can then fetch again with it.
                if (parseShortLinkType != null && !"vip_mall_login".equals(action)) {
                    ShortLinkManager.this.payloads.remove(parseShortLinkType);
                    ShortLinkManager.this.codes.put(parseShortLinkType, str);
                }
                // The intent's data is cleared only after a successful response, even when the
                // type is unknown, so the link is not parsed again.
                intent.setData(null);
                if (parseShortLinkType != null) {
                    if (optJSONObject != null && optJSONObject.has("payload")) {
                        payload = optJSONObject.optString("payload");
                    } else {
                        payload = null;
                    }
                    if (!TextUtils.isEmpty(payload)) {
                        // Without a callback for the type, the payload is neither cached nor
                        // delivered; this differs from the firebase route, which caches first.
                        ShortLinkCallback2 shortLinkCallback2 = ShortLinkManager.this.handlers.get(parseShortLinkType);
                        if (shortLinkCallback2 != null) {
                            // An adjust-typed vip mall login sets the payment flag and is
                            // delivered as the VipMall type without being cached. Every other
                            // non-empty payload is cached under its type before the callback runs.
                            if (CGBuildShortLinkType.CGBuildShortLinkTypeAdjust.equals(parseShortLinkType) && "vip_mall_login".equals(action)) {
                                ContextConstantUtils.setNormalKV("WEB_SHOP_PAYMENT_FLAG", Boolean.TRUE);
                                shortLinkCallback2.onPayload(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeVipMall);
                            } else {
                                ShortLinkManager.this.payloads.put(parseShortLinkType, payload);
                                shortLinkCallback2.onPayload(null, payload, parseShortLinkType);
                            }
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("get_payload_from_network").eTag("onSuccess").eventParams(hashMap.toString()).logs(String.format("get_payload_from_network success:payload = %s,type=%s", payload, parseShortLinkType)).build());
                    } else {
                        // An empty payload only clears the cache and logs; the callback is not
                        // called.
                        ShortLinkManager.this.payloads.remove(parseShortLinkType);
                        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("get_payload_from_network").eTag("onSuccess").eventParams(hashMap.toString()).logs("get image short link error: payload is null").build());
                    }
                }
            }
        });
    }

    /**
     * Returns the decoded query value, or "" for a null URI, a null or empty key, an opaque URI
     * (whose getQueryParameter would throw) or a missing parameter. It never returns null, so
     * callers test only for emptiness.
     */
    public static String getDecodedParam(Uri uri, String str) {
        if (uri == null || str == null || str.isEmpty() || uri.isOpaque()) {
            return "";
        }
        String queryParameter = uri.getQueryParameter(str);
        if (!TextUtils.isEmpty(queryParameter)) {
            return urlDecode(queryParameter);
        }
        return "";
    }

    /**
     * Looks up the stored code for the given type at that type's endpoint. fetchFacebookPayload
     * serves both the fbshare and adjust types. A missing endpoint is reported to the callback at
     * once as FacebookGetPayloadFailed. A response goes to onPayloadResponse, and a failure is
     * handled per type below.
     */
    private void fetchFacebookPayload(final CGBuildShortLinkType cGBuildShortLinkType, final ShortLinkCallback2 shortLinkCallback2) {
        String str = this.requestUrls.get(cGBuildShortLinkType);
        final String str2 = this.codes.get(cGBuildShortLinkType);
        if (TextUtils.isEmpty(str)) {
            CGError cGError = CGError.FacebookGetPayloadFailed;
            cGError.setExtra("get wrong requestUrl from fpcs config!");
            shortLinkCallback2.onPayload(cGError, "", cGBuildShortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("getPayloadWithFb").logs(cGError.toJsonString()).build());
            return;
        }
        final Map hashMap = new HashMap();
        hashMap.put("code", str2);
        // This parameter's key is looked up from StringTable rather than written inline. Its value
        // is "app", as the "type" field is in requestPayloadFromNetwork.
        hashMap.put(StringTable.getString(270), "app");
        String biBaseData = getBiBaseData("");
        if (!TextUtils.isEmpty(biBaseData)) {
            hashMap.put("bi_data", biBaseData);
        }
        LogUtil.terminal(LogUtil.LogType.d, null, ShortLinkManager2.TAG, String.format("Request URL: %s \n Request parameters: %s", str, hashMap));
        UrlRequestUtils.sendRequestWithExtParams(str, hashMap, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                ShortLinkManager.this.onPayloadResponse(jSONObject, hashMap, cGBuildShortLinkType, shortLinkCallback2);
            }

            @Override
            public void onFail(CGError cGError2) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("getPayloadWithFb").logs("uriAdjust.getQueryParameter(payload) onFail " + cGError2.toJsonString()).build());
                // For adjust links, a failed lookup falls back to the "payload" parameter of the
                // stored link. That payload is cached and delivered; if there is no stored link or
                // no payload, the callback is not called.
                if (cGBuildShortLinkType == CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    // Adjust falls back to the payload carried in the link itself
                    try {
                        Uri uri = ShortLinkManager.this.uris.get(cGBuildShortLinkType);
                        if (uri != null) {
                            String decodedParam = ShortLinkManager.getDecodedParam(uri, "payload");
                            if (!TextUtils.isEmpty(decodedParam)) {
                                ShortLinkManager.this.payloads.put(cGBuildShortLinkType, decodedParam);
                                shortLinkCallback2.onPayload(null, decodedParam, cGBuildShortLinkType);
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("getPayloadWithFb").logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + e.getMessage()).build());
                        return;
                    }
                }
                // Only non-adjust types reach this point, and their callback receives the error
                // with a null payload.
                CGBuildShortLinkType failedType = cGBuildShortLinkType;
                if (failedType != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    shortLinkCallback2.onPayload(cGError2, null, failedType);
                }
            }
        });
    }

    /**
     * Resolves the adjust payload once handleAdjustPayload has stored the code and link. A
     * non-empty code triggers a network lookup. An empty code means the link's own "payload"
     * parameter is cached and delivered. With no callback, only an error is logged, and
     * registerPayloadHandler later fetches only if a code was stored.
     */
    private void handlePayloadAdjust() {
        ShortLinkCallback2 shortLinkCallback2;
        CGBuildShortLinkType cGBuildShortLinkType = CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
        if (this.handlers.containsKey(cGBuildShortLinkType)) {
            shortLinkCallback2 = this.handlers.get(cGBuildShortLinkType);
        } else {
            shortLinkCallback2 = null;
        }
        if (shortLinkCallback2 == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("handlePayloadAdjust").logs("handlePayloadAdjust Handler is null:CGBuildShortLinkTypeAdjust").build());
            return;
        }
        String str = this.codes.get(cGBuildShortLinkType);
        if (!TextUtils.isEmpty(str)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "adjust").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handlePayloadAdjust").logs("adjust Is Active get_payload:code= " + str).build());
            fetchFacebookPayload(cGBuildShortLinkType, shortLinkCallback2);
            return;
        }
        try {
            Uri uri = this.uris.get(cGBuildShortLinkType);
            if (uri != null) {
                String decodedParam = getDecodedParam(uri, "payload");
                if (!TextUtils.isEmpty(decodedParam)) {
                    this.payloads.put(cGBuildShortLinkType, decodedParam);
                    shortLinkCallback2.onPayload(null, decodedParam, cGBuildShortLinkType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("handlePayloadAdjust").logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + e.getMessage()).build());
        }
        // This log runs for every call that gets past the code check, whether or not the link held
        // a payload.
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "adjust").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("adjust_get_payload").logs("adjust Is Active get_payload:code is error\uff1a" + str).build());
    }

    /**
     * Handles vip mall login links with the callback and endpoint registered for the adjust type,
     * and delivers results as the VipMall type. The payment flag is set only when a callback
     * exists. With a code, the request is handed to VipMallDispatcher. Without one, the link's
     * "payload" parameter is passed on, possibly "", and it is not cached.
     */
    private void handleVipMallPayload(String str, Uri uri) {
        ShortLinkCallback2 shortLinkCallback2;
        CGBuildShortLinkType cGBuildShortLinkType = CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
        if (this.handlers.containsKey(cGBuildShortLinkType)) {
            shortLinkCallback2 = this.handlers.get(cGBuildShortLinkType);
        } else {
            shortLinkCallback2 = null;
        }
        if (shortLinkCallback2 == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("handlePayloadVipMall").logs("handlePayloadVipMall handler is null:CGBuildShortLinkTypeAdjust").build());
            return;
        }
        ContextConstantUtils.setNormalKV("WEB_SHOP_PAYMENT_FLAG", Boolean.TRUE);
        if (!TextUtils.isEmpty(str)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "adjust").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handlePayloadVipMall").logs("handlePayloadVipMall Is Active get_payload:code= " + str).build());
            String str2 = this.requestUrls.get(cGBuildShortLinkType);
            VipMallDispatcher.getInstance().requestPayload(str, str2, uri, CGBuildShortLinkType.CGBuildShortLinkTypeVipMall, shortLinkCallback2);
            return;
        }
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "adjust").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handlePayloadVipMall").logs("handlePayloadVipMall Is Active get_payload:code is error\uff1a" + str).build());
            if (uri != null) {
                shortLinkCallback2.onPayload(null, getDecodedParam(uri, "payload"), CGBuildShortLinkType.CGBuildShortLinkTypeVipMall);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("handlePayloadVipMall").logs("handlePayloadVipMall  uriAdjust.getQueryParameter(payload) error " + e.getMessage()).build());
        }
    }

    /**
     * Empties the callbacks, payloads, codes, endpoints and stored links, so callbacks must be
     * registered again afterwards. The web shop delegates and the shared requestUrl field are not
     * cleared.
     */
    public void clearCaches() {
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("setDelegateMonitorPayloadWithConfig").logs(String.format("onDestroy")).build());
        HashMap<CGBuildShortLinkType, ShortLinkCallback2> hashMap = this.handlers;
        if (hashMap != null) {
            hashMap.clear();
        }
        ConcurrentHashMap<CGBuildShortLinkType, String> concurrentHashMap = this.payloads;
        if (concurrentHashMap != null) {
            concurrentHashMap.clear();
        }
        ConcurrentHashMap<CGBuildShortLinkType, String> concurrentHashMap2 = this.codes;
        if (concurrentHashMap2 != null) {
            concurrentHashMap2.clear();
        }
        ConcurrentHashMap<CGBuildShortLinkType, String> concurrentHashMap3 = this.requestUrls;
        if (concurrentHashMap3 != null) {
            concurrentHashMap3.clear();
        }
        ConcurrentHashMap<CGBuildShortLinkType, Uri> concurrentHashMap4 = this.uris;
        if (concurrentHashMap4 != null) {
            concurrentHashMap4.clear();
        }
    }

    /**
     * Reads the link from the current activity's intent and dispatches it by cg_type. A link
     * without cg_type but with fbclid has its query stripped and is treated as a share link, and
     * any other link is treated as a path code. Branches that consume a link clear the intent's
     * data, so calling this again on the same intent does not repeat their work. Exceptions during
     * dispatch are logged.
     */
    public void parseAppLinkIntent() {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if (currentActivity != null && currentActivity.getIntent() != null) {
            Intent intent = currentActivity.getIntent();
            Uri data = intent.getData();
            if (data == null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("al_applink_data").logs("uri is null \uff0cget al_applink_data extra ").build());
                // Facebook app links carry the target url inside the al_applink_data extra
                try {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Bundle bundle = extras.getBundle("al_applink_data");
                        if (bundle != null) {
                            String string = bundle.getString("target_url");
                            if (!TextUtils.isEmpty(string)) {
                                data = Uri.parse(string);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("al_applink_data").logs("al_applink_data extra Exception\uff1a" + e.toString()).build());
                }
            }
            if (data != null) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("get url:" + data).build());
                    if (hasQueryParameter(data, "cg_type")) {
                        // hasQueryParameter has confirmed the key, and Android's getQueryParameter
                        // gives "" for a key without a value. So "?cg_type" reaches the default
                        // branch rather than failing on null.
                        switch (data.getQueryParameter("cg_type")) {
                            case "adjust":
                                handleAdjustPayload(data, intent);
                                break;
                            case "firebase":
                                handleFirebasePayload(data, intent);
                                break;
                            case "fbshare":
                                handleFacebookPayload(data, intent);
                                break;
                            case "mobile_native":
                                // The data is cleared before the delegate runs, so the link is
                                // consumed even when no delegate is registered for its action.
                                intent.setData(null);
                                dispatchDelegateUri(data);
                                break;
                            default:
                                parsePathPayload(data, intent);
                                break;
                        }
                    } else if (hasQueryParameter(data, "fbclid")) {
                        String uri = data.toString();
                        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("fbclid get url:" + uri).build());
                        Uri parse = Uri.parse(uri.split("\\?")[0]);
                        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("fbclid get uri:" + parse).build());
                        handleFacebookPayload(parse, intent);
                    } else {
                        parsePathPayload(data, intent);
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("applink_cg_type").logs("applink_cg_type extra Exception\uff1a" + e.toString()).build());
                }
            }
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("activity or Intent is null").build());
    }

    /**
     * Handles a deferred link passed in by the caller rather than read from the intent. Only
     * cg_type values adjust and mobile_native are acted on; any other link returns without a log.
     * The current activity's intent is used only so the handlers can clear its data.
     */
    public void parseDelayDeeplink(Uri uri) {
        try {
            if (uri == null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("parseDelayDeeplinkPayload uri is null").build());
                return;
            }
            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            if (currentActivity != null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("parseDelayDeeplinkPayload uri\uff1a" + uri).build());
                Intent intent = currentActivity.getIntent();
                if ("adjust".equals(uri.getQueryParameter("cg_type"))) {
                    handleAdjustPayload(uri, intent);
                    return;
                } else if ("mobile_native".equals(uri.getQueryParameter("cg_type"))) {
                    // Repeats dispatchDelegateUri's rule: the CN action wins, and the payment flag
                    // is set only for the non-CN web shop type when IS_CHINA is false.
                    CGBuildShortLinkType webShopType = null;
                    intent.setData(null);
                    if (isWebShopCnLogin(uri)) {
                        webShopType = CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN;
                    } else if (matchesAction("webshop_login", uri)) {
                        webShopType = CGBuildShortLinkType.CGBuildShortLinkTypeWebShop;
                        if (!ContextConstantUtils.IS_CHINA) {
                            ContextConstantUtils.setNormalKV("WEB_SHOP_PAYMENT_FLAG", Boolean.TRUE);
                        }
                    }
                    if (webShopType != null) {
                        ShortLinkHandler shortLinkHandler = this.delegates.get(webShopType);
                        if (shortLinkHandler != null) {
                            shortLinkHandler.handleUri(uri);
                        }
                    }
                    return;
                } else {
                    return;
                }
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("parse_url").logs("parseDelayDeeplinkPayload activity or Intent is null").build());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.e).methodName("ParseDelayDeeplinkPayload").eTag("error").logs("Parse Delay Deeplink Payload error: " + e.getMessage()).build());
        }
    }

    /**
     * Web shop types are wrapped in a ShortLinkPayloadHandler and stored as delegates. Any other
     * type stores its callback, and a non-empty request URL for it, and then replays what earlier
     * parsing left behind. A cached payload is delivered at once. For the fbshare and adjust
     * types, a stored code with an endpoint starts a lookup. This is what lets links parsed before
     * registration still reach the callback.
     */
    public void registerPayloadHandler(ShortLinkInfo shortLinkInfo, ShortLinkCallback2 shortLinkCallback2) {
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("setDelegateMonitorPayloadWithConfig").logs(String.format("config:%s,handler is %b", shortLinkInfo.toString(), Boolean.valueOf(shortLinkCallback2 != null))).build());
        CGBuildShortLinkType type = shortLinkInfo.getType();
        if (type != CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN && type != CGBuildShortLinkType.CGBuildShortLinkTypeWebShop) {
            this.handlers.put(type, shortLinkCallback2);
            String requestUrl = shortLinkInfo.getRequestUrl();
            if (!TextUtils.isEmpty(requestUrl)) {
                // Setting the shared requestUrl here means the last registration with a URL
                // decides where path codes are resolved, whatever its own type.
                this.requestUrl = requestUrl;
                this.requestUrls.put(type, requestUrl);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("setDelegateMonitorPayloadWithConfig").logs(String.format("%s is %b", type.name(), Boolean.valueOf(this.handlers.containsKey(type)))).build());
            if (this.payloads.containsKey(type) && !TextUtils.isEmpty(this.payloads.get(type))) {
                if (shortLinkCallback2 != null) {
                    shortLinkCallback2.onPayload(null, this.payloads.get(type), type);
                    return;
                }
                return;
            } else if (type == CGBuildShortLinkType.CGBuildShortLinkTypeFacebook || type == CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                if (shortLinkCallback2 != null && !TextUtils.isEmpty(this.codes.get(type)) && !TextUtils.isEmpty(this.requestUrls.get(type))) {
                    fetchFacebookPayload(type, shortLinkCallback2);
                    return;
                }
                return;
            } else {
                return;
            }
        }
        this.delegates.put(type, new ShortLinkPayloadHandler(shortLinkCallback2, shortLinkInfo));
    }

    /**
     * Converts each top-level value with getAsString, so {"a":1} gives {"a":"1"}. Values must be
     * primitives; nested objects and JSON null throw. A null object gives a null map, which
     * requestShortLink then writes to.
     */
    public Map<String, String> toStringMap(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        HashMap hashMap = new HashMap(jsonObject.size());
        Iterator<String> it = jsonObject.keySet().iterator();
        while (it.hasNext()) {
            String next = it.next();
            hashMap.put(next, jsonObject.get(next).getAsString());
        }
        return hashMap;
    }

    /**
     * Reads "status" from a build response. Status 1 delivers data.shortlink, 9 maps to
     * IpStateLocked and any other status goes through CGError.fromCode. A missing field throws
     * JSONException, which becomes FailedToParseAccountResponse with the parser's message. The
     * callback runs before each log entry.
     */
    public void onShortLinkResponse(JSONObject jSONObject, Map<String, String> map, ShortLinkCallback shortLinkCallback) {
        try {
            int status = jSONObject.getInt("status");
            CGError error;
            if (status == 1) {
                String string = jSONObject.getJSONObject("data").getString("shortlink");
                shortLinkCallback.onResult(null, string);
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).methodName("ParseData").eTag("Success").eventParams(map.toString()).logs("requestBuildShortLink success:" + string).build());
                return;
            }
            if (status == 9) {
                CGError cGError = CGError.IpStateLocked;
                shortLinkCallback.onResult(cGError, "");
                error = cGError;
            } else {
                CGError fromCode = CGError.fromCode(status);
                shortLinkCallback.onResult(fromCode, "");
                error = fromCode;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("ParseData").eTag("Success").errorCode(error.getErrCode()).eventParams(map.toString()).logs("requestBuildShortLink error:" + error.toJsonString()).build());
        } catch (JSONException e) {
            e.printStackTrace();
            CGError cGError2 = CGError.FailedToParseAccountResponse;
            cGError2.setExtra(e.getLocalizedMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("ParseData").eTag("Success").errorCode(cGError2.getErrCode()).eventParams(map.toString()).logs("requestBuildShortLink error:" + cGError2.toJsonString()).build());
            shortLinkCallback.onResult(cGError2, "");
        }
    }

    /**
     * Delivers the lookup result for one type. A non-empty param.payload is cached and delivered.
     * Otherwise the cache is cleared; non-adjust callbacks receive "", while adjust callbacks
     * receive nothing here. Unlike the failure path, this path does not fall back to the link's
     * own payload.
     */
    public void onPayloadResponse(JSONObject jSONObject, Map<String, String> map, CGBuildShortLinkType cGBuildShortLinkType, ShortLinkCallback2 shortLinkCallback2) {
        String str;
        JSONObject optJSONObject = jSONObject.optJSONObject("param");
        if (optJSONObject != null && optJSONObject.has("payload")) {
            str = optJSONObject.optString("payload");
        } else {
            str = null;
        }
        if (!TextUtils.isEmpty(str)) {
            this.payloads.put(cGBuildShortLinkType, str);
            shortLinkCallback2.onPayload(null, str, cGBuildShortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("ParseResponseCodeTOPayload").eTag("Success").eventParams(map.toString()).logs("ParseResponseCodeTOPayload success:payload= " + str).build());
            return;
        }
        this.payloads.remove(cGBuildShortLinkType);
        if (cGBuildShortLinkType != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
            shortLinkCallback2.onPayload(null, "", cGBuildShortLinkType);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("get_payload").eTag("onSuccess").eventParams(map.toString()).logs("get image short link error: payload is null").build());
    }

    /**
     * isAvailable fills sb with the reason when the config is incomplete. That text becomes the
     * error's extra, with a null link rather than the "" used on other failures. Otherwise the
     * config's JSON is converted to string values and sent.
     */
    public void requestBuildShortLink(CGShortLinkBaseConfig cGShortLinkBaseConfig, ShortLinkCallback shortLinkCallback) {
        StringBuilder sb = new StringBuilder();
        if (!cGShortLinkBaseConfig.isAvailable(sb)) {
            CGError cGError = CGError.MissingRequiredParams;
            cGError.setExtra(sb.toString());
            shortLinkCallback.onResult(cGError, null);
        } else {
            requestShortLink(cGShortLinkBaseConfig.getRequestUrl(), toStringMap(cGShortLinkBaseConfig.mJsonObject), shortLinkCallback);
        }
    }

    /**
     * Answers from the cache only, with no network call. The registered callback receives the
     * cached payload, or "" when none is cached. A type with no callback is logged as a parameter
     * error.
     */
    public void getPayloadWithCache(CGBuildShortLinkType cGBuildShortLinkType) {
        ShortLinkCallback2 shortLinkCallback2;
        if (this.handlers.containsKey(cGBuildShortLinkType)) {
            shortLinkCallback2 = this.handlers.get(cGBuildShortLinkType);
        } else {
            shortLinkCallback2 = null;
        }
        if (shortLinkCallback2 == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("getPayloadWithCache").logs("getPayloadWithCache handler is null:" + cGBuildShortLinkType.name()).build());
            return;
        }
        String str = "";
        if (this.payloads.containsKey(cGBuildShortLinkType) && !TextUtils.isEmpty(this.payloads.get(cGBuildShortLinkType))) {
            str = this.payloads.get(cGBuildShortLinkType);
        }
        shortLinkCallback2.onPayload(null, str, cGBuildShortLinkType);
    }

    /**
     * A cached payload is returned first. Otherwise only the fbshare type goes further: a stored
     * code starts fetchFacebookPayload, and no code gives "". Other types with nothing cached get
     * no callback at all.
     */
    public void getPayloadWithType(CGBuildShortLinkType cGBuildShortLinkType) {
        ShortLinkCallback2 shortLinkCallback2;
        if (this.handlers.containsKey(cGBuildShortLinkType)) {
            shortLinkCallback2 = this.handlers.get(cGBuildShortLinkType);
        } else {
            shortLinkCallback2 = null;
        }
        if (shortLinkCallback2 == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, CGBaseLogBean.TOOLS_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.CGParamsError.getErrCode()).methodName("getPayloadWithType").logs("getPayloadWithType Handler is null:" + cGBuildShortLinkType.name()).build());
            return;
        }
        if (this.payloads.containsKey(cGBuildShortLinkType) && !TextUtils.isEmpty(this.payloads.get(cGBuildShortLinkType))) {
            shortLinkCallback2.onPayload(null, this.payloads.get(cGBuildShortLinkType), cGBuildShortLinkType);
            return;
        }
        String str = this.codes.get(cGBuildShortLinkType);
        if (CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == cGBuildShortLinkType) {
            if (!TextUtils.isEmpty(str)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("get_payload").logs("Is Active get_payload:code= " + str).build());
                fetchFacebookPayload(cGBuildShortLinkType, shortLinkCallback2);
                return;
            }
            shortLinkCallback2.onPayload(null, "", cGBuildShortLinkType);
            LogUtil.terminal(new CGNormalReportLog.Builder(ShortLinkManager2.TAG, "facebook").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("get_payload").logs("Is Active get_payload:code= null").build());
        }
    }
}
