/*
 * Wraps the Firebase Remote Config SDK in a process-wide singleton that a host app drives through
 * an SDK module. initialize must run first: it obtains the FirebaseRemoteConfig instance, may set
 * the minimum fetch interval, loads defaults from a named XML resource and starts an asynchronous
 * Firebase Installations token request. Later calls to fetch, activate, fetch-and-activate or set
 * defaults from a map each start a Firebase task. Each reports its outcome to the single
 * registered RemoteConfigDelegate as a success flag plus either text or a JSON error string. Value
 * reads go straight to the SDK's local store and return null when the instance is missing.
 */
package com.caltanix.sdk.firebase.remoteconfig;

import strings.pool.StringTable;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRemoteconfigHelper extends BaseFirebaseHelper {
    private static final String TAG = "CGRemoteconfigHelper";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the fields below.
     */
    private static CGRemoteconfigHelper instance = new CGRemoteconfigHelper();
    //拉取间隔
    private long mMiniFetchInterval;
    /**
     * Null until initialize obtains it. Each public method that uses it checks it first and
     * reports a failure instead of calling the SDK.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Single listener slot: a later setDelegate replaces the earlier one. It is read when each
     * task completes rather than when the call is made, so a result goes to whichever delegate is
     * set at completion time.
     */
    private RemoteConfigDelegate delegate;
    private static CGLogUtil mLogUtils = new CGLogUtil("firebase", CGRemoteconfigHelper.class.getSimpleName());
    /**
     * Written only from the installations-token callback, so it stays null until that task
     * succeeds.
     */
    private String deviceToken;

    /**
     * Each callback carries a success flag and a message. On success the message is a plain text
     * note. On failure it is the JSON string of a CGError, with the SDK exception message added as
     * extra text when one exists.
     */
    public interface RemoteConfigDelegate {
        void onActivateResult(boolean isSuccessful, String message);

        void onConfigTemplateResult(boolean isSuccessful, String message);

        void onFetchAndActivateResult(boolean isSuccessful, String message);

        void onFetchResult(boolean isSuccessful, String message);
    }

    private CGRemoteconfigHelper() { }

    public static CGRemoteconfigHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            if (config.has("mini_fetch_interval_time")) {
                mMiniFetchInterval = config.optLong("mini_fetch_interval_time");
                // A zero or negative value leaves the SDK's own settings untouched. A value of
                // 3600, for example, lets the SDK go to the network for a fetch at most once per
                // 3600 seconds and serve its cache in between.
                if (mMiniFetchInterval > 0) {
                    setConfigSettings(mMiniFetchInterval);
                }
            }
            // Defaults come from an XML resource found by this fixed name. If the resource is
            // absent, only a failure log is written and the SDK keeps no in-app defaults from this
            // step.
            setConfigTemplate("remote_config_default_template");
            // getToken(false) accepts a cached installation token instead of forcing a refresh.
            // The result arrives asynchronously, and initialize returns before it does.
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                @Override
                public void onComplete(Task<InstallationTokenResult> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        deviceToken = task.getResult().getToken();
                        mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.v).logs("firebase config deviceToken: " + deviceToken).build());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        moduleInitialized = true;
    }

    @ApiAnnotation(clazz = "CGRemoteconfigHelper")
    public void setDelegate(RemoteConfigDelegate d) {
        // Passing null stops all callbacks. The operations still run and log their results.
        delegate = d;
    }

    @ApiAnnotation(clazz = "CGRemoteconfigHelper")
    private void setConfigSettings(long fetchInterval) {
        try {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(fetchInterval)
                    .build();
            if (mFirebaseRemoteConfig != null) {
                mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        mLogUtils.logToTerminal(mLogUtils.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("setConfigParams").eTag("remote-set-config")
                                .eventParams(String.valueOf(fetchInterval)).currentState(task.isSuccessful() ? "true" : "fail")
                                .logs(String.format("setConfigParams result: %s", task.isSuccessful())).build());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ApiAnnotation(clazz = "CGRemoteconfigHelper")
    private void setConfigTemplate(final String templateName) {
        // The resource id is resolved against the current activity. A non-positive id means the
        // template was not found, and the else branch logs it under a different tag from the
        // remote path.
        int templateXml = ResourceUtils.getXmlId(ContextConstantUtils.getCurrentActivity(), templateName);
        if (mFirebaseRemoteConfig != null && templateXml > 0) {
            try {
                mFirebaseRemoteConfig.setDefaultsAsync(templateXml).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        mLogUtils.logToTerminal(mLogUtils.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("setConfigTemplate").eTag("remote-set-config")
                                .currentState(task.isSuccessful() ? "true" : "fail").eventParams(templateName)
                                .logs(String.format("setConfigTemplate result: %s", task.isSuccessful())).build());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mLogUtils.logToTerminal(mLogUtils.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("setConfigTemplate").eTag("local-set-config").eventParams(templateName)
                    .currentState("fail").logs("setConfigTemplate error!").build());
        }
    }

    @ApiAnnotation(clazz = "CGRemoteconfigHelper")
    public void setConfigTemplate(HashMap<String, Object> obj) {
        if (mFirebaseRemoteConfig != null) {
            try {
                mFirebaseRemoteConfig.setDefaultsAsync(obj).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (delegate != null) {
                            if (task.isSuccessful()) {
                                delegate.onConfigTemplateResult(true, "set hashmap Config Template successful");
                            } else {
                                CGError e = CGError.RemoteConfigTemplateFail;
                                if (task.getException() != null) {
                                    e.setExtra("set Config Template fail " + task.getException().getMessage());
                                }
                                delegate.onConfigTemplateResult(false, e.toJsonString());
                            }
                        }
                        // Logging happens after the delegate call, whether or not a delegate is
                        // set.
                        mLogUtils.logToTerminal(mLogUtils.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("setConfigTemplate").eTag("remote-set-config")
                                .currentState(task.isSuccessful() ? "true" : "fail").logs(String.format("setConfigTemplate result: %s", task.isSuccessful())).build());
                    }
                });
            } catch (Exception e) {
                // Reached only when setDefaultsAsync or attaching the listener throws
                // synchronously. The delegate then gets a failure that carries the exception
                // message.
                mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig init exception!!!").build());
                if (delegate != null) {
                    CGError error = CGError.RemoteConfigTemplateFail;
                    error.setExtra(e.getMessage());
                    delegate.onConfigTemplateResult(false, error.toJsonString());
                }
                e.printStackTrace();
            }
        } else {
            mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig not init!!!").build());
            if (delegate != null) {
                delegate.onConfigTemplateResult(false, CGError.RemoteConfigTemplateFail.toJsonString());
            }
        }
    }

    /**
     * Clears the SDK's activated, fetched and default values and its settings. There is no null
     * check here, so a missing instance surfaces as an exception that the catch only prints.
     */
    private void resetConfigTemplate() {
        try {
            mFirebaseRemoteConfig.reset().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    mLogUtils.logToTerminal(mLogUtils.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("resetConfigTemplate").eTag("remote-set-config")
                            .currentState(task.isSuccessful() ? "true" : "fail").logs(String.format("resetConfigTemplate result: %s", task.isSuccessful())).build());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步获取唯一表示符
     */
    private String getDeviceToken() {
        // Returns whatever the token callback stored, which is null while that task has not
        // succeeded. It never waits for the task.
        mLogUtils.logToTerminal(mLogUtils.setBuilder().logLevel(CGLog.LogLevel.d).logs("mToken: " + deviceToken).build());
        return deviceToken;
    }

    /**
     * 拉取&并且激活，即刻拉取&生效
     */
    public void fetchAndActivateConfig() {
        if (mFirebaseRemoteConfig != null) {
            try {
                mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                // On success the Boolean result is appended as text. The SDK
                                // reports true when this call activated newly fetched values and
                                // false when nothing new was activated.
                                boolean result = (task != null) && task.isSuccessful();
                                if (delegate != null) {
                                    if (result) {
                                        delegate.onFetchAndActivateResult(true, "fetch and activate Config Template successful: " + task.getResult().toString());
                                    } else {
                                        CGError error = CGError.RemoteConfigFetchAndActivateFail;
                                        if (task.getException() != null) {
                                            error.setExtra("remote fetch and activate fail " + task.getException().getMessage());
                                        }
                                        delegate.onFetchAndActivateResult(false, error.toJsonString());
                                    }
                                }
                                // The log records only the success flag, not the Boolean value the
                                // task returned.
                                mLogUtils.logToTerminal(mLogUtils.setBuilder().logLevel(CGLog.LogLevel.d).logs("fetchAndActivateConfig Config result: " + result).build());
                            }
                        });
            } catch (Exception e) {
                mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig fecthandactivate exception!!!").build());
                if (delegate != null) {
                    CGError error = CGError.RemoteConfigFetchAndActivateFail;
                    error.setExtra(e.getMessage());
                    delegate.onFetchAndActivateResult(false, error.toJsonString());
                }
                e.printStackTrace();
            }
        } else {
            mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig not init!!!").build());
            if (delegate != null) {
                delegate.onFetchAndActivateResult(false, CGError.RemoteConfigFetchAndActivateFail.toJsonString());
            }
        }
    }

    /**
     * 激活远程配置在本地的最新拉取的数据
     * 注意:必须要先fetch一遍，数据才会更新到本地。
     */
    public void activateConfig() {
        if (mFirebaseRemoteConfig != null) {
            try {
                mFirebaseRemoteConfig.activate()
                        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                // Activation makes the last fetched values visible to
                                // getConfigParam and getAllConfigParams. The Boolean result tells
                                // whether anything new was activated.
                                boolean result = (task != null) && task.isSuccessful();
                                if (delegate != null) {
                                    if (result) {
                                        delegate.onActivateResult(true, "activate Config Template successful: " + task.getResult().toString());
                                    } else {
                                        CGError error = CGError.RemoteConfigActivateFail;
                                        if (task.getException() != null) {
                                            error.setExtra("remote activate fail " + task.getException().getMessage());
                                        }
                                        delegate.onActivateResult(false, error.toJsonString());
                                    }
                                }
                                mLogUtils.logToTerminal(mLogUtils.setBuilder().logLevel(CGLog.LogLevel.d).logs("activateConfig Config result: " + result).build());
                            }
                        });
            } catch (Exception e) {
                mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig activate exception!!!").build());
                if (delegate != null) {
                    CGError error = CGError.RemoteConfigActivateFail;
                    error.setExtra(e.getMessage());
                    delegate.onActivateResult(false, error.toJsonString());
                }
                e.printStackTrace();
            }
        } else {
            // Same path as the other operations when the instance is missing: a log entry, then a
            // failure callback with no extra text.
            mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(StringTable.get(1128)).build());
            if (delegate != null) {
                delegate.onActivateResult(false, CGError.RemoteConfigActivateFail.toJsonString());
            }
        }
    }

    /**
     * 只是拉取，并不重新激活
     */
    public void fetchConfig() {
        if (mFirebaseRemoteConfig != null) {
            try {
                // Fetched values are stored but stay invisible to reads until activateConfig runs.
                // Because of the minimum fetch interval, the SDK may reuse its cache instead of
                // going to the network.
                mFirebaseRemoteConfig.fetch()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (delegate != null) {
                                    if (task.isSuccessful()) {
                                        // The task result is Void, so the success message carries
                                        // no value.
                                        delegate.onFetchResult(true, "fetch Config Template successful: ");
                                    } else {
                                        CGError error = CGError.RemoteConfigFetchFail;
                                        if (task.getException() != null) {
                                            error.setExtra("remote fetch fail " + task.getException().getMessage());
                                        }
                                        delegate.onFetchResult(false, error.toJsonString());
                                    }
                                }
                                // The log marks completion only and does not include the outcome.
                                mLogUtils.logToTerminal(mLogUtils.setBuilder().logLevel(CGLog.LogLevel.d).logs("fetch Config Template result: ").build());
                            }
                        });
            } catch (Exception e) {
                mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig fetch exception!!!").build());
                if (delegate != null) {
                    CGError error = CGError.RemoteConfigFetchFail;
                    error.setExtra(e.getMessage());
                    delegate.onFetchResult(false, error.toJsonString());
                }
                e.printStackTrace();
            }
        } else {
            mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("current FirebaseRemoteConfig not init!!!").build());
            if (delegate != null) {
                delegate.onFetchResult(false, CGError.RemoteConfigFetchFail.toJsonString());
            }
        }
    }

    // 获取配置的所有key:value
    public String getAllConfigParams() {
        // Flattens every key the SDK knows, defaults included, into one JSON object with string
        // values. For keys a = 1 and b = true, the result is {"a":"1","b":"true"}. Returns null
        // when the instance is missing or the map read throws.
        if(mFirebaseRemoteConfig == null){
            mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("getAllConfigParams fail, current FirebaseRemoteConfig not init!!!").build());
            return null;
        }
        try{
            JSONObject jsonObject = new JSONObject();
            Map<String, FirebaseRemoteConfigValue> remoteConfigMap = mFirebaseRemoteConfig.getAll();
            Set<String> keys = remoteConfigMap.keySet();
            for(String key: keys){
                try{
                    // asString turns every value into text, so numbers and booleans lose their
                    // type in the JSON. A JSONException here drops only this key, and the loop
                    // goes on with the rest.
                    jsonObject.put(key, remoteConfigMap.get(key).asString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the SDK's keys that begin with prefix. Any exception yields null, and that includes
     * a missing instance, because the field is not checked first.
     */
    private Set<String> getConfigKeysByPrefix(String prefix){
        try{
            return mFirebaseRemoteConfig.getKeysByPrefix(prefix);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads one value as a string from the active values and defaults. Returns null when the
     * instance is missing or the read throws; otherwise it returns whatever the SDK gives for the
     * key.
     */
    public String getConfigParam(String params) {
        String paramValue = null;
        try{
            if(mFirebaseRemoteConfig == null){
                mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("getConfigParam fail, current FirebaseRemoteConfig not init!!!").build());
                return null;
            }
            paramValue = mFirebaseRemoteConfig.getString(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramValue;
    }
}
