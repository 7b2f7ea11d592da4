/*
 * Sends the whole content of one local file as the raw body of a Volley request and hands the
 * server's reply to the caller as a string. The body is read from disk each time Volley asks for
 * it, the headers are the fixed map built in the constructor, and a reply is decoded with the
 * charset named in its headers before it reaches the success listener.
 */
package com.caltanix.sdk.internal.file;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传请求
 */
public class FileBinaryRequest extends Request<String> {

    private final Response.Listener<String> successListener;
    private final String filePath;
    private final Map<String, String> requestHeaders;

    public FileBinaryRequest(int method, String url, String filePath,
                                Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.filePath = filePath;
        this.successListener = successListener;
        requestHeaders = new HashMap<>();
        // The header map is built once here and returned as is by getHeaders, so every entry put
        // into it goes out with each send of this request.
        requestHeaders.put("Content-Type", "application/octet-stream" + "; boundary=" + "__FILE_UPLOAD_ENTITY__");
    }

    @Override
    protected void deliverResponse(String response) {
        successListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String responseString = null;
        try {
            // The charset comes from the reply's Content-Type header; if it is unsupported, the
            // exception is swallowed and the success listener receives null instead of an error.
            responseString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException ignored) {
        }
        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return requestHeaders;
    }

    @Override
    protected Map<String, String> getParams() {
        return null;
    }

    @Override
    public byte[] getBody() {
        // The file is opened when Volley builds the body, not in the constructor, so the bytes
        // sent are whatever the file holds at send time.
        return readFileBytes(new File(filePath));
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }

    private byte[] readFileBytes(File file) {
        byte[] buffer = null;
        FileInputStream fis = null;

        try {
            buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure is thrown so the request fails rather than sending no body.
            throw new IllegalStateException("Cannot read file: " + file.getPath(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        return buffer;
    }
}
