/*
 * Downloads one HTTP resource to a file on its own thread. The caller sets the URL, target
 * directory and file name, plus an optional method, connect timeout, headers and request body,
 * through a constructor or the public fields, then starts the thread. run fetches the response,
 * saves it via getData and reports through Callback, which is invoked on this download thread.
 */
package com.caltanix.sdk.internal.download;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileDownLoad extends Thread implements Proguard {
    public String urlStr = null;
    public String path = null;
    public String name = null;
    public Callback callback = null;
    public String method = "GET";
    public int timeOut = 5000;
    public Map<String, String> header = null;
    public String param = null;

    public FileDownLoad(String urlStr, String path, String name, Callback callback) {
        this.urlStr = urlStr;
        this.path = path;
        this.name = name;
        this.callback = callback;
    }

    public FileDownLoad(String url, String path, String name,String requestMethod,int connectTimeOut,Map<String, String> headers,String params,Callback callback) {
        this.urlStr = url;
        this.path = path;
        this.name = name;
        this.callback = callback;
        this.method = requestMethod;
        this.timeOut = connectTimeOut;
        this.header = headers;
        this.param = params;
    }

    /**
     * Reads the stream to its end in 5000-byte chunks and returns everything as one array, so the
     * whole download is held in memory before it is written.
     */
    public static byte[] getData(InputStream inputStream) throws Exception {
        byte[] bt = new byte[5 * 1000];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(bt)) != -1) {
            bos.write(bt, 0, len);
        }
        return bos.toByteArray();
    }

    @Override
    public void run() {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        HttpURLConnection httpConn = null;
        try {
            // A missing URL, directory or file name fails immediately without touching the disk.
            if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                if (null != callback) {
                    callback.fail();
                }
                return;
            }

            URL url = new URL(urlStr);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            File f = new File(file.getAbsolutePath(), name);
            // The output file is created, or truncated if it exists, before the connection is
            // opened, so a failed request still leaves an empty file behind.
            fileOutputStream = new FileOutputStream(f);
            inputStream = null;
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod(method);
            httpConn.setConnectTimeout(timeOut);
            if (null != header && !header.isEmpty()){
                for (String key : header.keySet()) {
                    httpConn.setRequestProperty(key, header.get(key));
                }
            }
            // A non-empty param is sent as the request body using the platform default charset;
            // setDoOutput must come before getOutputStream.
            if (!TextUtils.isEmpty(param)) {
                httpConn.setDoOutput(true);
                OutputStream writer = httpConn.getOutputStream();
                writer.write(param.getBytes());
                writer.flush();
            }

            // Only status 200 counts as success; any other code, including 206 or 304, reports
            // fail.
            if (httpConn.getResponseCode() == 200) {
                inputStream = httpConn.getInputStream();
                fileOutputStream.write(getData(inputStream));
                if (null != callback) {
                    callback.success(f.getAbsolutePath());
                }
            } else {
                if (null != callback) {
                    callback.fail();
                }
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            // Any exception from URL parsing, file creation or I/O ends in fail. The finally block
            // then closes whatever was opened and disconnects.
            e.printStackTrace();
            if (null != callback) {
                callback.fail();
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * success receives the absolute path of the saved file; fail carries no details.
     */
    public interface Callback extends Proguard {
        void success(String str);
        void fail();
    }
}
