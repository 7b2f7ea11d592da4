/*
 * Exposes minor-privacy compliance operations to Unity: the age-rule URL lookup, the accreditation
 * email, age info and custom-rule age info. Entry points that take a parameter string convert it
 * with the model's own factory and hand the model to CGMinorprivacyHelper with a listener. Each
 * listener builds a JSON message named by one of the CB_ constants, logs it and forwards it
 * through UnitSendMessage to the receiver stored by setDelegate. An error field is added only when
 * the error is non-null, so the single-callback operations sendAccreditEmail and setAgeInfo signal
 * success by the absence of that field.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetCustomRuleAgeInfoListener;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import accredit.AccreditCallback;

import java.util.Locale;

public class CGMinorprivacyWrapper implements Proguard {
    private static final String LOG_TAG = CGMinorprivacyWrapper.class.getSimpleName();
    /**
     * Shared receiver for every result; while it is null, messages are logged and dropped.
     */
    private static CGSDKUnityCallBack callBack;

    /**
     * These handler names and keys are the payload contract with the receiver; renaming one
     * changes what the Unity side gets.
     */
    private static final String CB_REQUEST_AGE_RULE_URL_SUCCESS = "OnRequestAgeRuleDataUrlSuccess";
    private static final String CB_REQUEST_AGE_RULE_URL_FAILED = "OnRequestAgeRuleDataUrlFailed";
    private static final String FIELD_AGE_RULE_DATA_URL = "ageRuleURL";
    private static final String CB_SEND_ACCREDIT_EMAIL = "OnSendAccreditEmailCallback";
    private static final String CB_SET_AGE_INFO = "OnSetAgeInfoCallback";

    private static final String CB_CUSTOM_RULE_FAILED = "OnSetCustomRuleAgeInfoFailed";
    private static final String CB_CUSTOM_RULE_SUCCESS = "OnSetCustomRuleAgeInfoSuccess";

    private static final String FIELD_IS_ADULT = "adultTag";


    public static void UnitSendMessage(String messgae) {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format(Locale.getDefault(),
                        LOG_TAG + ".unity UnitSendMessage:%s ,currentThread:%s",
                        messgae,
                        Thread.currentThread().getName()
                )
        );

        // Read once into a local, so the null check and the call always use the same reference.
        CGSDKUnityCallBack unityCallBack = callBack;
        if(unityCallBack!=null){
            unityCallBack.onCommonResult(messgae);
        }
    }


    public static void requestAgeRuleDataUrl(String paramString) {
        // The raw string is converted by CGUserAgeRuleInfo.parseString and the result is passed to
        // the helper without any check in this class.
        CGUserAgeRuleInfo params = CGUserAgeRuleInfo.parseString(paramString);
        CGMinorprivacyHelper.getInstance().requestAgeRuleDataUrl(params, new RequestAgeRuleDataUrlListener() {
            @Override
            public void onRequestAgeRuleDataUrlFailed(CGError error) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_REQUEST_AGE_RULE_URL_FAILED);
                // A null error still produces the failure message, carrying only the handler name,
                // so the receiver learns of the failure even without details.
                if (error != null) {
                    callbackObj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_REQUEST_AGE_RULE_URL_FAILED, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }

            @Override
            public void onRequestAgeRuleDataUrlSuccess(String ageRuleDataUrl) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_REQUEST_AGE_RULE_URL_SUCCESS);
                callbackObj.addProperty(FIELD_AGE_RULE_DATA_URL, ageRuleDataUrl);
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_REQUEST_AGE_RULE_URL_SUCCESS, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }
        });
    }


    public static void sendAccreditEmail(String serviceKey) {
        // AccreditCallback has one method for both outcomes: every payload carries
        // CB_SEND_ACCREDIT_EMAIL, and a success carries only that name field.
        CGMinorprivacyHelper.getInstance().sendAccreditEmail(serviceKey, new AccreditCallback() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_SEND_ACCREDIT_EMAIL);
                if (error != null) {
                    callbackObj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_SEND_ACCREDIT_EMAIL, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }
        });
    }


    public static void setAgeInfo(String paramString) {
        CGUserAgeInfo userAgeInfo = CGUserAgeInfo.fromMessage(paramString);
        // Same single-callback pattern: a null error means success, and the error field appears
        // only on failure.
        CGMinorprivacyHelper.getInstance().setAgeInfo(userAgeInfo, new SetAgeInfoDelegate() {

            @Override
            public void onSetAgeInfoDelegate(CGError error) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_SET_AGE_INFO);
                if (error != null) {
                    callbackObj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_SET_AGE_INFO, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }
        });
    }


    public static void setCustomRuleAgeInfo(String paramString) {
        CGUserAgeInfo ageInfo = CGUserAgeInfo.fromMessage(paramString);
        // Uses the same fromMessage conversion as setAgeInfo but reports through separate success
        // and failure callbacks with different handler names.
        CGMinorprivacyHelper.getInstance().setCustomRuleAgeInfo(ageInfo, new SetCustomRuleAgeInfoListener() {
            @Override
            public void onSetCustomRuleAgeInfoFailed(CGError error) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_CUSTOM_RULE_FAILED);
                if (error != null) {
                    callbackObj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_CUSTOM_RULE_FAILED, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }

            @Override
            public void onSetCustomRuleAgeInfoSuccess(boolean isAdult) {
                JsonObject callbackObj = new JsonObject();
                callbackObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_CUSTOM_RULE_SUCCESS);
                // The result is sent as a JSON boolean under "adultTag", e.g. "adultTag": false
                // for a minor.
                callbackObj.addProperty(FIELD_IS_ADULT, isAdult);
                LogUtil.terminal(
                        LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        String.format("%s :%s", CB_CUSTOM_RULE_SUCCESS, callbackObj.toString())
                );
                UnitSendMessage(callbackObj.toString());
            }
        });
    }


    /**
     * Replaces the shared receiver; passing null stops forwarding, while the helper's pending
     * listeners still run and only log.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null")
        );
        callBack = unityCallBack;
    }
}
