/*
 * Fetches a localized language resource in two steps and hands the parsed model to a
 * LanguageCallback. requestResourceMd5 first GETs the environment's config.json and reads its
 * "resource" field as a hash. requestResource then looks for a cached model in CGDBInstance by
 * module, hash and language code, and downloads the resource file only on a miss. A downloaded
 * model is parsed with Gson, tagged with its language code, module and hash, stored in the
 * database and passed on. Failure paths that reach the callback pass null.
 */
package com.caltanix.sdk.utils.language;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;

import org.json.JSONObject;

public class LanguageResourceDownloadUtils {
    public interface LanguageCallback<T extends BaseLanguageModel> {
        void callback(T languageModel);
    }

    private final static String LOG_TAG = "LanguageUtils";

    /**
     * Trailing slashes are stripped before joining. For example, base "res/" with environment
     * "prod" gives "res/prod/config.json".
     */
    private static String getConfigResourceEndpoint(String baseUrl) {
        baseUrl = StringUtils.removeTrailingSlashes(baseUrl);
        String environment = RuntimeConstantsUtils.getEnvironment();
        String url = String.format("%s/%s/config.json", baseUrl, environment);
        return url;
    }

    /**
     * The hash is a path segment, so each new hash yields a new URL. Base "res", environment
     * "prod", hash "ab12" and code "en" give "res/prod/ab12/android/en/language_code.json", and
     * the file name language_code.json is the same for every code.
     */
    private static String getResourceEndpoint(String baseUrl, String languageCode, String md5) {
        baseUrl = StringUtils.removeTrailingSlashes(baseUrl);
        String environment = RuntimeConstantsUtils.getEnvironment();
        String url = String.format("%s/%s/%s/android/%s/language_code.json", baseUrl, environment, md5, languageCode);
        return url;
    }

    private static String getResourceMd5Key(String languageCode) {
        return "cgsdk_language_resource_md5_" + languageCode;
    }

    /**
     * With a null callback nothing is looked up or requested. The cache is queried per module,
     * hash and language code, so a new hash from config.json misses the cache and leads to a
     * download.
     */
    private static <T extends BaseLanguageModel> void requestResource(String baseUrl, final String languageCode, final String module, String md5
            , final Class<T> clazz, final LanguageCallback<T> callback) {
        if (callback == null) {
            return;
        }

        T model = (T) CGDBInstance.getInstance().getModel(module, md5,languageCode, clazz);
        if(null != model){

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Get BaseLanguageModel from DB success")
                    .build());
            callback.callback(model);

            return;
        }

        String url = getResourceEndpoint(baseUrl, languageCode, md5);
        Request<String> stringRequest = new CGStringRequest(Request.Method.GET, url, "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body returns without calling the callback, unlike the other
                        // outcomes handled here.
                        if (response == null) {
                            return;
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Download BaseLanguageModel success")
                                .build());

                        Gson gson = new Gson();
                        T languageModel;
                        try {
                            // Gson returns null for an empty body and throws JsonParseException
                            // for malformed JSON; both cases end as callback(null) below.
                            languageModel = gson.fromJson(response, clazz);
                        } catch (JsonParseException e) {
                            languageModel = null;
                        }
                        if (languageModel == null) {
                            callback.callback(null);
                            return;
                        }
                        // The model is tagged with the same module, hash and language code that
                        // the cache lookup above queries by, before setOrUpdateModel stores it.
                        languageModel.setLanguageCode(languageCode);
                        languageModel.setModel(module);
                        languageModel.setLanguageMd5(md5);

                        CGDBInstance.getInstance().setOrUpdateModel(languageModel,clazz);
                        callback.callback(languageModel);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Download BaseLanguageModel error:" + error.getMessage())
                                .build());
                        callback.callback(null);

                    }
                });

        // The request uses a 5000 ms initial timeout and 2 retries, so it is tried up to three
        // times before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.addRequestWithRetryPolicy(stringRequest);
    }

    /**
     * This is the public entry point. The config fetch uses a shorter 2500 ms timeout, and its
     * result only decides which hash requestResource gets. baseUrl, languageCode, module and clazz
     * are passed through unchanged.
     */
    public static <T extends BaseLanguageModel> void requestResourceMd5(final String baseUrl, final String languageCode, final String module, final Class<T> clazz, final LanguageCallback<T> callback) {
        if (callback == null) {
            return;
        }


        final String url = getConfigResourceEndpoint(baseUrl);
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("service_name", "cdn_request");
        CGJsonRequest json = new CGJsonRequest(Request.Method.GET, url, postParams,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, "response is "+response);
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null,LOG_TAG, "response is null");
                    callback.callback(null);
                    return;
                }

                // optString returns an empty string when "resource" is missing, so such a config
                // ends in callback(null) and no download.
                String md5 = response.optString("resource");
                if(!TextUtils.isEmpty(md5)){
                    requestResource(baseUrl,languageCode,module,md5,clazz,callback);
                } else {
                    callback.callback(null);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Download BaseLanguageModel error:" + error.getMessage())
                                .build());
                        callback.callback(null);

                    }
                });

        // Tags the request with the tools module, the same module this class uses for its log
        // entries.
        NetworkExtendedParams networkExtendedParams = new NetworkExtendedParams();
        networkExtendedParams.module = CGBaseLogBean.TOOLS_MODULE;
        json.setNetworkExtendedParameters(networkExtendedParams);

        json.setRetryPolicy(new DefaultRetryPolicy(2500, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(json);
    }

}
