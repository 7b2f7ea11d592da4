/*
 * Keeps the player's country code, CMP region and client IP in one process-wide instance and
 * fetches region data from a location service. fetchRegionInfo takes one of two paths. With a
 * configured FPCS domain, it calls getRegionInfo directly on that domain's api/location/ path.
 * Without one, getRegionInfoDomain first sends a GET whose JSON must carry
 * request_country_info_url, and that URL is then passed to getRegionInfo. A successful region
 * response overwrites countryCode and cmpRegion before the caller's callback runs, while
 * fetchCountryCode makes no request and only forwards ContextConstantUtils.country_code to the
 * registered listener.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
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
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import device.PrivacyDeviceInfo;
import app.netconfig.RemoteUrlConfig;

public class CountryInfo {
    private static final String LOG_TAG = "CountryInfo";
    /**
     * Both cmpRegion and countryCode stay empty strings until a region request succeeds, so the
     * getters return "" rather than null before then.
     */
    private String cmpRegion = "";
    private String countryCode = "";
    /**
     * Only setIp changes this value; no request in this class fills it in.
     */
    private String ip = "";
    /**
     * Only one listener is held, so each setCountryCodeListener call replaces the previous one;
     * the field is public and can also be assigned directly.
     */
    public CountryCodeListener countryCodeListener;

    /**
     * Holder class: the instance is built when getInstance first touches Single, and JVM class
     * initialisation makes that happen only once even with concurrent callers.
     */
    private static class Single {
        private static CountryInfo instance = new CountryInfo();
    }

    public static CountryInfo getInstance() {
        return Single.instance;
    }

    public void setCountryCodeListener(CountryCodeListener countryCodeListener) {
        this.countryCodeListener = countryCodeListener;
    }

    private CountryInfo() {
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String fetchClientIP() {
        return this.ip;
    }


    // get data cmpRegion
    public String getCmpRegion() {
        return this.cmpRegion;
    }

    // get user country code
    public String getCountryCode() {
        return countryCode;
    }

    private interface Callback {
        void onSuccess(String countryCode);

        void onFailed(CGError error);
    }

    /**
     * Reports the country code held in ContextConstantUtils to the listener
     */
    public void fetchCountryCode() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[fetchCountryCode] fetchCountryCode, countryCode = " + ContextConstantUtils.country_code)
                .build());
        // The value is forwarded as currently held in ContextConstantUtils, with no network lookup
        // and no check for empty.
        onFetchCountryCodeResult(ContextConstantUtils.country_code);
    }

    /**
     * Fetches the region info, resolving the FPCS url first when no FPCS domain is configured
     */
    public void fetchRegionInfo(final CGFetchRegionInfoCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[fetchRegionInfo] start function")
                .build());
        if (TextUtils.isEmpty(RuntimeConstantsUtils.getConfigFPCSDomain())) {  // fpcs_domain is empty
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[fetchRegionInfo] ConfigFPCSDomain is null")
                    .build());
            // No domain configured: a lookup request runs first and getRegionInfo is called only
            // from its response handler.
            getRegionInfoDomain(callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[fetchRegionInfo] ConfigFPCSDomain is not null")
                    .build());
            getRegionInfo(RuntimeConstantsUtils.getConfigFPCSDomain() + "api/location/", callback);
        }
    }

    public void onFetchCountryCodeResult(String countryCode) {
        // Without a listener, the result is dropped and only an error is logged, so the listener
        // must be set before fetchCountryCode runs.
        if (this.countryCodeListener != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(), "[fetchCountryCode] fpcs response give callback, countryCode = %s", countryCode))
                    .build());
            this.countryCodeListener.onFetchCountryCodeResult(countryCode);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[fetchCountryCode] addFetchCountryCodeListener method is not implemented")
                    .build());
        }
    }


    public interface CGFetchRegionInfoCallback {
        /**
         * @param regionInfo http resp value
         * @param error http error
         */
        void onFetchRegionInfo(JSONObject regionInfo, CGError error);
    }

    public interface CountryCodeListener {
        public void onFetchCountryCodeResult(String countrycode);
    }

    private void getRegionInfo(String coreURL, final CGFetchRegionInfoCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[getRegionInfo] start function")
                .build());
        Context activeContext = ContextConstantUtils.getActiveContext();

        String currentVersion = RuntimeConstantsUtils.getConfigVersion();

        HashMap<String, String> params = new HashMap<>();
        // param
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("version", currentVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVersion = DeviceUtils.getGameVersionName(activeContext);
        // A missing version, or one LibStringUtil.isMoreDigitVersion rejects, is sent as "0.0.1"
        // so the parameter is never empty.
        if (TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion)) {
            gameVersion = "0.0.1";
        }
        params.put("game_version", gameVersion);
        // Both android_id and device_id carry the same Android ID value.
        params.put("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        params.put("device", RuntimeConstantsUtils.getPlatform());
        params.put("service_name", "request_config");
        params.put("device_id", PrivacyDeviceInfo.getInstance().getAndroidID());
        // The reply arrives asynchronously through ResultCallback; the fields below change only
        // inside onSuccess.
        UrlRequestUtils.sendRequest(5, coreURL, params, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // optString with a default of "" means an absent key clears any earlier value
                // instead of keeping it.
                countryCode = jsonObject.optString("country_code", "");
                cmpRegion = jsonObject.optString("cmp_region", "");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format(Locale.getDefault(), "[fetchRegionInfo] fpcs response give callback, countryCode = %s", countryCode))
                        .build());
                // The timing entry is stripped from the object before the caller sees it, so
                // callbacks receive only the service's own fields.
                jsonObject.remove("network_time_ms");
                // A null callback is allowed; the stored countryCode and cmpRegion are still
                // updated.
                if (callback != null) {
                    callback.onFetchRegionInfo(jsonObject, null);
                }
            }

            @Override
            public void onFail(CGError error) {
                if (callback != null) {
                    callback.onFetchRegionInfo(null, error);
                }
            }
        });
    }


    //get json-r request
    private CGJsonRequest getCgJsonRequest(String url, final CGFetchRegionInfoCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");

        return new CGJsonRequest(
                CGJsonRequest.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response or one without request_country_info_url ends the chain with
                // FailedToConnectToAccountServer and no second request.
                if (response == null || !response.has("request_country_info_url")) {
                    if (callback != null) {
                        callback.onFetchRegionInfo(null, CGError.FailedToConnectToAccountServer);
                    }
                    return;
                }
                if (response.has("request_country_info_url")) {

                    String fpcsUrl = response.optString("request_country_info_url");
                    // Starts the second request; its outcome reaches the same callback that was
                    // passed to fetchRegionInfo.
                    getRegionInfo(fpcsUrl, callback);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    CGError newError = CGError.FailedToConnectToAccountServer;
                    // The Volley error message is attached as extra detail before the error is
                    // handed to the callback.
                    newError.setExtra(error.getMessage());
                    callback.onFetchRegionInfo(null, newError);
                }
            }
        });
    }


    // looks up the FPCS url, then requests the region info from it
    private void getRegionInfoDomain(final CGFetchRegionInfoCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[getRegionInfoDomain] start function")
                .build());
        CGJsonRequest jsonRequest = getCgJsonRequest(RemoteUrlConfig.getFpcsDomainUrl(), callback);
        NetworkExtendedParams networkExtendedParams = new NetworkExtendedParams();
        networkExtendedParams.module = CGBaseLogBean.CORE_MODULE;
        jsonRequest.setNetworkExtendedParameters(networkExtendedParams);
        // Volley's DefaultRetryPolicy adds timeout times multiplier after each try, so with 2500
        // ms, 2 retries and multiplier 1 the attempts wait 2500, 5000 and 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1F));
        NetworkUtils.add(jsonRequest);
    }
}
