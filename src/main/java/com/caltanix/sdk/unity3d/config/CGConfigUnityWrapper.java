/*
 * Bridges Unity calls to the remote-config helper singleton and turns the helper's later results
 * back into JSON messages for Unity. The fetch, activate and read methods forward straight to
 * CGRemoteconfigHelper.getInstance() and log at debug level, and the two getters return the
 * helper's string at once. Results of fetch, activate, fetch-and-activate and template setting
 * arrive afterwards through the single delegate object. setDelegate registers that delegate with
 * the helper and stores the Unity receiver it sends through. Until setDelegate has run, callBack
 * is null and this class has not registered the delegate.
 */
package com.caltanix.sdk.unity3d.config;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.firebase.remoteconfig.CGRemoteconfigHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CGConfigUnityWrapper {

    private  static final String LOG_TAG =  CGConfigUnityWrapper.class.getSimpleName();
    /**
     * Unity-side receiver shared by all four result methods of the delegate; null until
     * setDelegate stores one.
     */
    private static CGSDKUnityCallBack callBack;

    private static CGLogUtil mLogUtil = new CGLogUtil("wrapper", LOG_TAG);

    public static void activateConfig() {

        CGRemoteconfigHelper.getInstance().activateConfig();

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity activate Config ")
                .build());
    }

    public static void fetchAndActivateConfig() {

        CGRemoteconfigHelper.getInstance().fetchAndActivateConfig();

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity fetch And ActivateConfig ")
                .build());
    }

    public static void fetchConfig() {

        CGRemoteconfigHelper.getInstance().fetchConfig();

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity fetch Config ")
                .build());
    }

    public static String getAllConfigParams() {

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity get All Config Params ")
                .build());

        return CGRemoteconfigHelper.getInstance().getAllConfigParams();
    }

    /**
     * paramKey is passed on unchanged, null included; string concatenation in the log line shows a
     * null key as "null".
     */
    public static String getConfigParam(String paramKey) {

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity get Config Params :" + paramKey)
                .build());

        return CGRemoteconfigHelper.getInstance().getConfigParam(paramKey);
    }

    public static void setConfigTemplate(String templateMapJson) {

        // A null argument returns before anything is logged or reported, unlike the other rejected
        // inputs below.
        if (templateMapJson == null) {
            return;
        }
        // Only strings whose first and last characters are braces are parsed. Anything else, such
        // as "[1]" or " {}" with a leading space, skips the helper call without any result to
        // Unity, yet still reaches the log line below.
        if (templateMapJson.startsWith("{") && templateMapJson.endsWith("}")) {

            // Holds top-level entries only, and nested values keep the org.json types that
            // JSONObject.get returns: {"a":1,"b":{"c":true}} yields a mapped to Integer 1 and b
            // mapped to a JSONObject, not to a nested map.
            HashMap<String, Object> templateMap = new HashMap<>();
            // If parsing throws, setConfigTemplate is skipped and the failure is reported to Unity
            // through the delegate's template result.
            try {
                JSONObject templateJsonObject = new JSONObject(templateMapJson);
                Iterator<String> keys = templateJsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = templateJsonObject.get(key);
                    templateMap.put(key, value);
                }
                // Reached only after every key has been copied, so the helper never receives a
                // partly filled map.
                CGRemoteconfigHelper.getInstance().setConfigTemplate(templateMap);
            } catch (JSONException e) {
                e.printStackTrace();
                delegate.onConfigTemplateResult(false, e.getMessage());
            }
        }

        // Logs the raw JSON both for parsed and for skipped input, after any failure report above.
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("unity setConfigTemplate template_name:" + templateMapJson)
                .build());
    }

    /**
     * Built once when the class loads. Each of its four methods maps the helper's (success,
     * message) pair to a JSON object naming a Unity handler. On success that object carries the
     * message. On failure it carries the matching CGError, with the message set as its extra and
     * serialized to JSON. The object is then sent through callBack.
     */
    private static CGRemoteconfigHelper.RemoteConfigDelegate delegate = new CGRemoteconfigHelper.RemoteConfigDelegate() {
        @Override
        public void onActivateResult(boolean success, String message) {
            JSONObject extra = new JSONObject();
            try {
                if (success) {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onActivateSuccessful");
                    extra.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onActivateFail");
                    CGError error = CGError.RemoteConfigActivateFail;
                    error.setExtra(message);
                    extra.put(CGWrapperUtils.ERROR, error.toJsonString());
                }
            } catch (JSONException e) {
                // A failed put is only printed; the partly built object, possibly empty, is still
                // sent below.
                e.printStackTrace();
            }
            // callBack is read at delivery time, so the receiver most recently given to
            // setDelegate gets the result.
            CGWrapperUtils.UnitSendMessage(callBack, extra.toString());
        }

        @Override
        public void onConfigTemplateResult(boolean success, String message) {
            JSONObject extra = new JSONObject();
            try {
                if (success) {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onConfigTemplateSuccessful");
                    extra.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onConfigTemplateFail");
                    CGError error = CGError.RemoteConfigTemplateFail;
                    error.setExtra(message);
                    extra.put(CGWrapperUtils.ERROR, error.toJsonString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, extra.toString());
        }

        @Override
        public void onFetchAndActivateResult(boolean success, String message) {

            JSONObject extra = new JSONObject();
            try {
                if (success) {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchAndActivateSuccessful");
                    extra.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchAndActivateFail");
                    CGError error = CGError.RemoteConfigFetchAndActivateFail;
                    error.setExtra(message);
                    extra.put(CGWrapperUtils.ERROR, error.toJsonString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, extra.toString());
        }

        @Override
        public void onFetchResult(boolean success, String message) {

            JSONObject extra = new JSONObject();
            try {
                if (success) {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchSuccessful");
                    extra.put(CGWrapperUtils.MESSAGE, message);
                } else {
                    extra.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onFetchFail");
                    CGError error = CGError.RemoteConfigFetchFail;
                    error.setExtra(message);
                    extra.put(CGWrapperUtils.ERROR, error.toJsonString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGWrapperUtils.UnitSendMessage(callBack, extra.toString());
        }
    };

    public static void setDelegate(CGSDKUnityCallBack callBack) {

        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("unity setDelegate unityCallBack:%s", (callBack != null ? "non-null" : "null")))
                .build());

        // Each call passes the same delegate object to the helper again; only callBack changes
        // between calls.
        CGRemoteconfigHelper.getInstance().setDelegate(delegate);
        CGConfigUnityWrapper.callBack = callBack;
    }

}
