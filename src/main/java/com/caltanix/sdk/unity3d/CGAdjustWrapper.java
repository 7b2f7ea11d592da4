/*
 * Bridges Unity calls to the Adjust marketing helper and sends the helper's asynchronous answers
 * back to Unity as JSON messages. Calls from Unity go straight to the CGAdjustHelper singleton.
 * Answers come back through anonymous callbacks, each of which builds a Gson JsonObject tagged
 * with a callback function name and passes its text to UnitSendMessage. Every callback reads the
 * shared static internlUnityCallback at the moment it fires, so setDelegate must run before any
 * request whose answer Unity needs. setDelegate also installs the deep link delegate that carries
 * the results of buildShortDynamicLink, requestPayload and shareToMessenger.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAdjustWrapper {

    private static final String LOG_TAG = "CGAdjustWrapper";

    /**
     * adjust delegate unity callback
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Logs the payload and then hands it to the given callback on the calling thread, with no
     * switch to the main thread. When the callback is null, the message is logged and then
     * discarded.
     */
    public static void UnitSendMessage(final CGSDKUnityCallBack cgunitycallBack,
                                       final String result) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",
                        result, Thread.currentThread().getName()));
        if (cgunitycallBack != null) {
            cgunitycallBack.onCommonResult(result);
        }
    }

    /**
     * Trace user events without parameters
     *
     * @param eventToken
     */
    public static void adjustTrackEvent(String eventToken) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "adjust wrapper trace event token = " + eventToken);
        CGAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }

    /**
     * Trace user events with parameters
     *
     * @param eventToken
     */
    public static void adjustTrackEvent(String eventToken, String jsonStyleParametersMap) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "adjust wrapper trace event token = " + eventToken);
        // A null or empty parameter string falls back to the one-argument overload, so the event
        // is still tracked without parameters.
        if (TextUtils.isEmpty(jsonStyleParametersMap)) {
            adjustTrackEvent(eventToken);
        } else {
            try {
                // The string must be a JSON object. For example, {"level":"5","win":true} becomes
                // the map level→"5", win→"true", because getString turns non-string values into
                // their text form.
                JSONObject object = new JSONObject(jsonStyleParametersMap);
                Iterator<?> keys = object.keys();
                HashMap<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = object.getString(key);
                    map.put(key, value);
                }
                CGAdjustHelper.getInstance().adjustTrackEvent(eventToken, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void buildShortDynamicLink(String jsonString) {
        // Gson fills ShortDynamicLinkBean from the JSON fields by name. The short link is not
        // returned here; it arrives later through OnBuildShortLinkCallback on the delegate
        // installed by setDelegate.
        Gson gson = new Gson();
        ShortDynamicLinkBean bean = gson.fromJson(jsonString, ShortDynamicLinkBean.class);
        CGAdjustHelper.getInstance().buildShortDynamicLink(bean);
    }

    public static void requestADID() {
        // The ADID arrives asynchronously. A null id is sent as an empty string, so the message
        // always contains the "adid" key.
        CGAdjustHelper.getInstance().requestAdjustId(new CGAdjustHelper.RequestADIDCallback() {
            @Override
            public void onRequestADID(String adid) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestADID");
                result.addProperty("adid", adid == null ? "" : adid);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void requestAdjustAttribution() {
        // Follows the same pattern as requestADID: a null attribution becomes "" under the
        // "attribution" key, tagged OnRequestAdjustAttribution.
        CGAdjustHelper.getInstance().requestAdjustAttribution(new CGAdjustHelper.RequestAdjustAttributionCallback() {
            @Override
            public void onRequestAdjustAttribution(String attribution) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAdjustAttribution");
                result.addProperty("attribution", attribution == null ? "" : attribution);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void requestCampaign() {
        // A null campaign is sent as "" under the "campaign" key, so Unity never has to handle a
        // missing field.
        CGAdjustHelper.getInstance().requestCampaign(new CGAdjustHelper.RequestCampaignCallback() {
            @Override
            public void onRequestCampaign(String campaign) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestCampaign");
                result.addProperty("campaign", campaign == null ? "" : campaign);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void requestIsHighQualityUserFromAds() {
        CGAdjustHelper.getInstance().requestIsHighQualityUserFromAds(new CGAdjustHelper.RequestIsHighQualityUserFromAds() {
            @Override
            public void onRequestIsHighQualityUserFromAds(boolean isHighQualityUser) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestIsHighQualityUserFromAds");
                // The flag is written as a JSON boolean (true or false), not as text, so Unity
                // must read it as a bool.
                result.addProperty("isHighQualityUser", isHighQualityUser);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void requestPayload() {
        // No callback is passed here. The payload comes back through OnRequestPayloadCallback on
        // the deep link delegate, which only exists after setDelegate has run.
        CGAdjustHelper.getInstance().requestPayload();
    }

    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s",
                        unityCallBack != null ? "non-null" : "null"));
        // The callback is stored before the listeners are registered, so any event they deliver
        // right away already finds it.
        internlUnityCallback = unityCallBack;

        // The marketing listener is registered through a static method, while the deep link
        // delegate is set on the helper instance. Each setDelegate call registers a new listener
        // object.
        CGAdjustHelper.registerMarketingListener(new CGAdjustHelper.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveMarketingMessage");
                result.addProperty("channel", channel);
                result.addProperty("label", label);
                result.addProperty(CGWrapperUtils.FPID, fpid);
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });

        CGAdjustHelper.getInstance().setAdjustDeepLinkDelegate(new CGAdjustHelper.AdjustDeepLinkDelegate() {
            @Override
            public void OnBuildShortLinkCallback(String shortUrl, CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBuildShortLinkCallback");
                // shortLink is left out when empty and error is left out when null, so Unity has
                // to test for each key rather than assume both are present.
                if (!TextUtils.isEmpty(shortUrl)) {
                    result.addProperty("shortLink", shortUrl);
                }
                if (error != null) {
                    // The error is stored as a string that holds its own JSON, not as a nested
                    // object, so Unity has to parse it a second time.
                    result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void OnRequestPayloadCallback(String payload, CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestPayloadCallback");
                // Uses the same rule as the short link callback: payload only when non-empty,
                // error only when non-null.
                if (!TextUtils.isEmpty(payload)) {
                    result.addProperty("payload", payload);
                }
                if (error != null) {
                    result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, result.toString());
            }

            @Override
            public void OnShareToMessengerCallback(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareToMessengerCallback");
                // This message has no result field, so the absence of the error key is the only
                // sign of success.
                if (error != null) {
                    result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, result.toString());
            }
        });
    }

    public static void shareToMessenger(String jsonString) {
        Gson gson = new Gson();
        // Parses the same bean type as buildShortDynamicLink. The outcome arrives through
        // OnShareToMessengerCallback, not as a return value.
        ShortDynamicLinkBean bean = gson.fromJson(jsonString, ShortDynamicLinkBean.class);
        CGAdjustHelper.getInstance().shareToMessenger(bean);
    }

}
