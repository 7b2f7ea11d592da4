/*
 * Bridges a Unity game to the CGAdvertising singleton, in both directions. Calls from Unity pass
 * integer codes for ad platform and ad role; getAdType and getAdFunction map these to enum
 * constants, and the call is forwarded to CGAdvertising. Events come back the other way.
 * setDelegate stores a CGAdvertisingUnityCallBack in a static field and registers two static
 * delegate objects with CGAdvertising. Their methods turn each event into a JSON object tagged
 * with a callback function name and pass its text to UnitSendMessage. Until setDelegate has stored
 * a callback, every delegate method only logs an error and sends nothing.
 */
package com.caltanix.sdk.unity3d.advertising;

import android.content.Context;

import java.lang.reflect.Method;

import resources.strings.StringTable;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.CGPreLoadAdDelegate;
import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Holds no per-instance state; every member is static, so all Unity calls share one callback and
 * one pair of delegates.
 */
public class CGAdvertisingUnityWrapper {
    /**
     * Tag used for every log line written by this class.
     */
    private static String LOG_TAG = "CGAdvertisingUnityWrapper";
    /**
     * Receiver of every outgoing JSON message, set only by setDelegate. Each delegate method
     * checks it before building JSON, so events that arrive while it is null are logged as errors
     * and dropped.
     */
    private static CGAdvertisingUnityCallBack callBack;

    /**
     * Single instance handed to CGAdvertising by setDelegate. Overloads taking CGAdInfo start from
     * baseJson, so the ad info fields travel with the message. Overloads taking a platform, duty
     * or ad unit id build a fresh object holding only those fields. Both families use the same
     * callback names, so Unity receives one event name whichever overload fired, though the fields
     * differ.
     */
    private static CGAdDelegate delegate = new CGAdDelegate() {
        // Sends onAdvertisingInited with the ad info fields; onAdInited below reports under the
        // same name.
        @Override
        public void onAdvertisingInited(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdvertisingInited", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInited success ,but callback is null");
            }
        }

        // A null error simply leaves the ERROR key out. Otherwise the error's own JSON text is
        // stored as a string value, so Unity has to parse it a second time. The name
        // onAdvertisingFail is shared with onAdInitedFail.
        @Override
        public void onAdvertisingInitFail(CGAdInfo adInfo, CGError error) {
            if (callBack != null) {
                JsonObject json = baseJson("onAdvertisingFail",adInfo);
                if (error != null) {
                    json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInitFail :%s",json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInitFail ,but callback is null");
            }
        }

        // Sends onAdLoaded with the ad info fields, the same name the duty-based onAdLoaded
        // overload uses.
        @Override
        public void onAdLoaded(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdLoaded", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdLoaded success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdLoaded success ,but callback is null");
            }
        }

        // Same shape as the init-failure case: the optional error goes under ERROR as a JSON
        // string.
        @Override
        public void onAdFailedToLoad(CGAdInfo adInfo, CGError error) {
            if (callBack != null) {
                JsonObject json = baseJson("onAdFailedToLoad",adInfo);
                if (error != null) {
                    json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToLoad :%s",json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToLoad ,but callback is null");
            }
        }

        // The log text says onAdOpened, but Unity receives onAdShown, the name the onAdOpened
        // overload also sends.
        @Override
        public void onAdShown(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdShown", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdOpened success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdOpened success ,but callback is null");
            }
        }

        // The optional error is attached as a JSON string, as in the load-failure case.
        @Override
        public void onAdFailedToShow(CGAdInfo adInfo, CGError error) {
            if (callBack != null) {
                JsonObject json = baseJson("onAdFailedToShow",adInfo);
                if (error != null) {
                    json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToShow :%s",json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToShow ,but callback is null");
            }
        }

        @Override
        public void onAdClicked(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdClicked", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClicked success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClicked success ,but callback is null");
            }
        }

        @Override
        public void onAdClosed(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdClosed", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClosed success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClosed success ,but callback is null");
            }
        }

        // Carries only what adInfo.toJSONObject and baseJson add; the String/double overload sends
        // the amount and name as separate fields.
        @Override
        public void onRewarded(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onRewarded", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onUserRewarded success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onUserRewarded ,but callback is null");
            }
        }

        // The platform goes out as the enum constant's name, e.g. AdmobAd, under
        // ADVERTISING_PLATFORM.
        @Override
        public void onAdInited(CGAdvertising.CGAdvertisingType type) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingInited");
                status.addProperty(CGWrapperUtils.ADVERTISING_PLATFORM, type.name());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInited success ,but callback is null");
            }
        }

        // Expects a non-null error, since toJsonString is called on it directly; unlike the
        // CGAdInfo variant, there is no path that leaves ERROR out.
        @Override
        public void onAdInitedFail(CGError error) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingFail");
                status.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited fail :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInited fail ,but callback is null");
            }
        }

        // The duty goes out as its enum name, e.g. RewardAd, under ADVERTISING_FUNCTION.
        // advertisingFunction must be non-null for name() to succeed. A null adUnitId becomes JSON
        // null through Gson's addProperty.
        @Override
        public void onAdLoaded(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdLoaded");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdLoaded success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdLoaded success ,but callback is null");
            }
        }

        // Needs non-null advertisingFunction and error, as both are dereferenced while the object
        // is built.
        @Override
        public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId, CGError error) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToLoad");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                status.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToLoad  :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToLoad  ,but callback is null");
            }
        }

        // Reported to Unity as onAdShown rather than onAdOpened, so both show events share one
        // name.
        @Override
        public void onAdOpened(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdShown");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdOpened success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdOpened success ,but callback is null");
            }
        }

        // Same fields as the load failure: duty name, ad unit id and the error as a JSON string.
        @Override
        public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId, CGError error) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToShow");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                status.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToShow success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToShow success ,but callback is null");
            }
        }

        // Duty name and ad unit id, under the callback name onAdClicked.
        @Override
        public void onAdClicked(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClicked");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClicked success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClicked success ,but callback is null");
            }
        }

        // Duty name and ad unit id, under the callback name onAdClosed.
        @Override
        public void onAdClosed(CGAdvertising.CGAdvertisingDuty advertisingFunction, String adUnitId) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClosed");
                status.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, advertisingFunction.name());
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClosed success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClosed success ,but callback is null");
            }
        }

        // Sends no duty. The amount is added as a JSON number (10.0 serializes as 10.0), and name
        // is a plain string that may become JSON null.
        @Override
        public void onRewarded(String adUnitId, double amount, String name) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onRewarded");
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, adUnitId);
                status.addProperty(CGWrapperUtils.AMOUNT, amount);
                status.addProperty(CGWrapperUtils.NAME, name);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onRewarded success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onRewarded success ,but callback is null");
            }
        }
    };

    /**
     * Registered next to delegate by setDelegate and translates preload outcomes the same way.
     * CGAdInfo overloads go through baseJson; the String overloads put the id under AD_UNIT_ID.
     */
    private static final CGPreLoadAdDelegate cgPreLoadAdDelegate = new CGPreLoadAdDelegate() {
        @Override
        public void onAdPreloaded(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdPreloaded", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloaded success :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloaded success ,but callback is null");
            }
        }

        // A null error leaves ERROR out; otherwise its JSON text is stored as a string.
        @Override
        public void onAdFailedToPreload(CGAdInfo adInfo, CGError error) {
            if (callBack != null) {
                JsonObject json = baseJson("onAdFailedToPreload",adInfo);
                if (error != null) {
                    json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToPreload :%s",json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToPreload ,but callback is null");
            }
        }

        // Uses the callback name onAdPreloadedExhaustedForPreloadID so that it matches the String
        // overload below.
        @Override
        public void onAdPreloadedExhausted(CGAdInfo adInfo) {
            if (callBack != null) {
                JsonElement json = baseJson("onAdPreloadedExhaustedForPreloadID", adInfo);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloadedExhausted :%s", json));

                UnitSendMessage(json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloadedExhausted ,but callback is null");
            }
        }

        // The preload id goes under AD_UNIT_ID, the same key the ad unit id uses in other
        // messages.
        @Override
        public void onAdPreloaded(String preloadAdUnitId) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdPreloaded");
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, preloadAdUnitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloaded success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloaded success ,but callback is null");
            }
        }

        // error is dereferenced without a check, so it must be non-null here.
        @Override
        public void onAdFailedToPreload(String preloadAdUnitId, CGError error) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToPreload");
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, preloadAdUnitId);
                status.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToPreload success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToPreload success ,but callback is null");
            }
        }

        // preloadID is sent under AD_UNIT_ID, so Unity reads it from the same field as ordinary ad
        // unit ids.
        @Override
        public void onAdPreloadedExhaustedForPreloadID(String preloadID) {
            if (callBack != null) {
                JsonObject status = new JsonObject();
                status.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdPreloadedExhaustedForPreloadID");
                status.addProperty(CGWrapperUtils.AD_UNIT_ID, preloadID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloadedExhaustedForPreloadID success :%s", status.toString()));

                UnitSendMessage(status.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloadedExhaustedForPreloadID success ,but callback is null");
            }
        }
    };

    /**
     * Public entry point for sending JSON text to Unity. It logs the text and the current thread
     * name first. The field is copied into a local before the null check, so a concurrent
     * setDelegate(null) cannot clear it between the check and the call.
     */
    public static void UnitSendMessage(String json){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", json, Thread.currentThread().getName()));
        CGAdvertisingUnityCallBack currentCallBack = CGAdvertisingUnityWrapper.callBack;
        if (currentCallBack != null){
            currentCallBack.onAdvertisingCommon(json);
        }
    }

    /**
     * Starts from adInfo's own JSON object, or from an empty one when adInfo is null. It adds
     * ad_platform only when a platform is known. The callback name is added last, so with Gson it
     * replaces any same-named key from toJSONObject. Example: a null adInfo gives an object
     * holding only the callback name.
     */
    private static JsonObject baseJson(String callbackName, CGAdInfo adInfo) {
        JsonObject json = adInfo != null ? adInfo.toJSONObject() : new JsonObject();
        if (adInfo != null && adInfo.getPlatform() != null) {
            json.addProperty("ad_platform", adInfo.getPlatform().name());
        }
        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, callbackName);
        return json;
    }

    /**
     * Maps Unity's duty code: 0 gives RewardAd, 1 gives InterstitialAd and 2 gives OpenAd. Any
     * other value, e.g. 5, gives null, which callers pass on unchanged. The default label listed
     * first does not affect matching.
     */
    private static CGAdvertising.CGAdvertisingDuty getAdFunction(int i) {
        switch (i) {
            default:
                return null;
            case 0:
                return CGAdvertising.CGAdvertisingDuty.RewardAd;
            case 1:
                return CGAdvertising.CGAdvertisingDuty.InterstitialAd;
            case 2:
                return CGAdvertising.CGAdvertisingDuty.OpenAd;
        }
    }

    /**
     * Maps Unity's platform code to a CGAdvertisingType constant, e.g. 2 gives AdmobAd. Codes
     * outside 0–4 give null, which callers forward unchanged.
     */
    private static CGAdvertising.CGAdvertisingType getAdType(int i) {
        switch (i) {
            default:
                return null;
            case 0:
                return CGAdvertising.CGAdvertisingType.HuaweiAd;
            case 1:
                return CGAdvertising.CGAdvertisingType.MopubAd;
            case 2:
                return CGAdvertising.CGAdvertisingType.AdmobAd;
            case 3:
                return CGAdvertising.CGAdvertisingType.ToponAd;
            case 4:
                return CGAdvertising.CGAdvertisingType.MaxAd;
        }
    }

    /**
     *
     * @param advertisingType 0: Huawei, 1: Mopub, 2: Admob, 3: Topon, 4: Max
     */
    public static void install(int advertisingType){
        // An unknown code yields null here, and that null is handed straight to
        // CGAdvertising.install.
        CGAdvertising.CGAdvertisingType type = getAdType(advertisingType);

        CGAdvertising.getInstance().install(type);
    }

    // Stored by the AdMob helper; the app-open ad is loaded and shown at the next start.
    public static void useOpenAd(boolean openAd,String adUnitID){
        CGAdmobHelper.getInstance().useOpenAd(openAd, adUnitID);
    }


    /**
     * Takes no platform code and triggers the singleton's initSubMoudle instead of install.
     */
    public static void install(){
        CGAdvertising.getInstance().initSubMoudle();
    }

    /**
     * CGAdvertising.loadAd takes the duty first and the platform second, the reverse of this
     * method's parameters. Example: loadAd(2, 0, id) becomes loadAd(RewardAd, AdmobAd, id).
     */
    public static void loadAd(int type, int func, String adUnitID){
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.CGAdvertisingDuty adFunc = getAdFunction(func);

        CGAdvertising.getInstance().loadAd(adFunc, adType, adUnitID);
    }
    /**
     * Stores the callback before registering the delegates, so any event fired once they are
     * registered already finds a receiver. The same static delegate instances are registered on
     * every call. Passing null still registers them, and from then on each event is logged as an
     * error and dropped.
     */
    public static void setDelegate(CGAdvertisingUnityCallBack myCallback) {
        // Logs a fixed StringTable entry for a non-null callback, or "null", rather than the
        // callback object itself.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", myCallback != null ? StringTable.get(899) : "null"));
        CGAdvertisingUnityWrapper.callBack = myCallback;

        CGAdvertising.getInstance().setDelegate(delegate);

        CGAdvertising.getInstance().setPreLoadAdDelegate(cgPreLoadAdDelegate);
    }

    /**
     * Only the platform is mapped; the reward role is implied by the CGAdvertising method called.
     */
    public static void loadRewardAd(int type,String adUnitID){
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.getInstance().loadRewardAd(adType, adUnitID);

    }

    /**
     * Maps both codes and returns whatever CGAdvertising reports, duty before platform as in
     * loadAd.
     */
    public static boolean isAdLoaded(int type, int func, String adUnitID){
        CGAdvertising.CGAdvertisingDuty adFunc = getAdFunction(func);
        CGAdvertising.CGAdvertisingType adType = getAdType(type);

        return CGAdvertising.getInstance().isAdLoaded(adFunc, adType, adUnitID);
    }

    /**
     * Returns the singleton's answer for the mapped platform and ad unit id.
     */
    public static boolean isRewardAdLoaded(int type,String adUnitID) {
        CGAdvertising.CGAdvertisingType adType = getAdType(type);

        return CGAdvertising.getInstance().isRewardAdLoaded(adType, adUnitID);
    }

    /**
     * Argument order matches loadAd: duty, then platform, then ad unit id.
     */
    public static void showAd(int type, int func, String adUnitID){
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.CGAdvertisingDuty adFunc = getAdFunction(func);

        CGAdvertising.getInstance().showAd(adFunc, adType, adUnitID);
    }

    /**
     * Like loadRewardAd, maps only the platform code.
     */
    public static void showRewardAd(int type,String adUnitID){
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.getInstance().showRewardAd(adType, adUnitID);
    }

    /**
     * An unknown code is checked as a null platform.
     */
    public static boolean isModuleInstalled(int type){
        return CGAdvertising.getInstance().isModuleInstalled(getAdType(type));
    }

    /**
     * 预加载广告，adUnitID 表示为预加载广告序列 id
     * @param type 广告平台
     * @param func 广告逻辑
     * @param adUnitID 广告 id
     * @param num 预加载个数
     */
    public static void preloadAd(int type, int func, String adUnitID, int num) {
        // Unlike loadAd, the platform goes before the duty here; num is forwarded unchanged.
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.getInstance().preloadAd(adType, getAdFunction(func), adUnitID, num);
    }

    /**
     * Maps both codes and forwards preloadID unchanged, platform before duty as in preloadAd.
     */
    public static void showPreAd(int type, int func, String preloadID) {
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        CGAdvertising.getInstance().showPreAd(adType, getAdFunction(func), preloadID);
    }

    /**
     * Returns the singleton's answer for the mapped platform, duty and preload id.
     */
    public static boolean hasPreAdLoaded(int type, int func, String preloadID) {
        CGAdvertising.CGAdvertisingType adType = getAdType(type);
        return CGAdvertising.getInstance().hasPreAdLoaded(adType, getAdFunction(func), preloadID);
    }

    /**
     * 显示 Max 平台 SDK debugger 界面
     */
    public static void ShowMaxDebuggerTool(){
        // Forwards directly to the singleton with no arguments.
        CGAdvertising.getInstance().ShowMaxDebuggerTool();
    }

    /**
     * Opens the AdMob test suite through reflection, and only when an active Context exists.
     */
    public static void admobTestSuit() {
        Context context = ContextConstantUtils.getActiveContext();
        // Without an active context the call returns without doing anything.
        if (context != null) {
            // Gets the helper by invoking CGAdmobHelper.getInstance reflectively with a null
            // argument list.
            Object helper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.admob.CGAdmobHelper", "getInstance", null);
            try {
                String helperTag = CGAdmobHelper.LOG_TAG;
                // getMethod finds only public methods. A missing openAdmobTestSuite throws
                // NoSuchMethodException, which the catch below handles.
                Method method = CGAdmobHelper.class.getMethod("openAdmobTestSuite");
                method.invoke(helper);
            } catch (Exception e) {
                // Any failure is printed and swallowed, so the Unity caller never receives an
                // exception from this call.
                e.printStackTrace();
            }
        }
    }
}
