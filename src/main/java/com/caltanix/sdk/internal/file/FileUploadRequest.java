/*
 * Sends one multipart file upload through Volley and parses the server's reply as a JSON object.
 * The caller builds a FileUploadEntity, attaches it with setmFileUploadEntity and may add headers
 * or an Authorization value. When Volley asks for the body, the entity writes its multipart bytes,
 * and its boundary also supplies the content type. The reply is logged, then turned into a
 * JSONObject or into a parse error for the error listener.
 */
package com.caltanix.sdk.internal.file;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest extends Request<JSONObject> implements Proguard{
    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> mHeaders = new HashMap<>();
    private FileUploadEntity mFileUploadEntity;
    private long requestStartTs = 0;
    public FileUploadRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.requestStartTs = System.currentTimeMillis();
        this.mListener = listener;
        // Each attempt waits up to 20 seconds and is retried once, and Volley's default backoff
        // multiplier scales the timeout for the retry.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }



    public FileUploadRequest(String url, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // This constructor posts, and then replaces the timeout with 10 seconds,
        // still with one retry, and takes a fresh start time.
        this(Method.POST, url, successListener, errorListener);
        requestStartTs = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void addHeader(String key,String val) {
        mHeaders.put(key, val);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() {
        // An IOException while writing the entity is rethrown unchecked, so the request fails.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The entity must be set before Volley builds the body, because both this method and
            // getBodyContentType read it directly.
            mFileUploadEntity.writeTo(bos);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write upload body", e);
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return mFileUploadEntity.getContentType().getValue();
    }

    public FileUploadEntity getFileUploadEntity() {
        return mFileUploadEntity;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Shares one map with addHeader, so setting Authorization twice, or through both methods,
     * keeps only the last value.
     */
    public void setAuth(String aut) {
        mHeaders.put("Authorization", aut);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String e = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
            LogUtil.terminal(LogUtil.LogType.d, null, CGJsonRequest.class.getSimpleName(), String.format("report original data:%s", TextUtils.isEmpty(e)?"null":e));
            // An empty reply, or one that is not a JSON object, makes the JSONObject constructor
            // throw JSONException, which becomes a ParseError sent to the error listener.
            return Response.success(new JSONObject(e), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    public void setmFileUploadEntity(FileUploadEntity mFileUploadEntity) {
        this.mFileUploadEntity = mFileUploadEntity;
    }

}
