/*
 * Uploads one file to a URL as a Volley FileUploadRequest queued through NetworkUtils, and turns
 * the reply into a single callback. The file is attached under FileUploadEntity.IMG_TYPE and the
 * request gets a 20 second timeout. The integer status field of the JSON reply decides between
 * onSuccess and onError.
 */
package com.caltanix.sdk.social.facebook;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    private static final String TAG = "a";

    public interface UploadCallback {
        void onSuccess(JSONObject data);
        void onError(CGError error);
    }

    public static void uploadFile(File file, String url, final UploadCallback callback){

        // The parameters part is always logged as the literal text "null".
        LogUtil.terminal(LogUtil.LogType.d,
                null,
                TAG,
                String.format("Request URL: %s \n Request parameters: %s", url, "null"));

        FileUploadRequest fileUploadRequest = new FileUploadRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsObj) {
                        try {
                            // A missing or non-integer status throws JSONException and ends in the
                            // catch below.
                            int statusCode = jsObj.getInt("status");

                            // 1: request ok, 9: ip state locked
                            if(statusCode == 1){
                                LogUtil.terminal(LogUtil.LogType.d,
                                        null,
                                        getTag(),
                                        "json request callback response = " + jsObj.toString());
                                callback.onSuccess(jsObj);
                            }else if(statusCode == 9){
                                callback.onError(CGError.IpStateLocked);
                            }else{
                                // Any other code is mapped through CGError.fromCode; for example,
                                // status 5 becomes CGError.fromCode(5).
                                callback.onError(CGError.fromCode(statusCode));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures report FacebookException with the exception message
                            // as extra, the same error the network failure path uses.
                            CGError requestError = CGError.FacebookException;
                            requestError.setExtra(e.getLocalizedMessage());
                            callback.onError(requestError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Timeouts, connection errors and HTTP errors from Volley all arrive here
                        // and are reported as FacebookException, with the Volley message as extra.
                        CGError requestError = CGError.FacebookException;
                        requestError.setExtra(error.getLocalizedMessage());
                        callback.onError(requestError);
                    }
                });
        // The initial timeout is 20000 ms, with Volley's default retry count and backoff. With
        // those defaults of one retry and multiplier 1, the retry waits up to 40000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        fileUploadRequest.setRetryPolicy(policy);

        FileUploadEntity fileUploadEntity = new FileUploadEntity();
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);
        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);

        // The request is only queued here; the callbacks run later, when Volley delivers the
        // response.
        NetworkUtils.add(fileUploadRequest);
    }

    static String getTag() {
        return TAG;
    }
}
