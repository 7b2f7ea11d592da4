/*
 * Downloads a URL to a local file asynchronously through the shared OkHttp client and can check
 * the result against an expected MD5. download enqueues the request and returns at once. The
 * OkHttp callback then streams the body to disk, reports progress and finishes with onSuccess or
 * onFailure on the caller's DownloadCallback. These callbacks run on OkHttp's background thread,
 * not on the calling thread.
 */
package com.caltanix.sdk.utils.external.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    public static void download(String url, String filePath, String md5, final DownloadCallback callback) {
        OkHttpClient client = OkHttpManager.getInstance().getClient();
        final File file = new File(filePath);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status is turned into an IOException, so the shared catch below
                    // reports it through onFailure.
                    if (!response.isSuccessful()){
                        response.close();
                        throw new IOException("下载失败 code=" + response.code());
                    }
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed through unchanged as total to onProgress.
                    long total = response.body().contentLength();
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    // Each read fills at most 2048 bytes. A 5000-byte body whose reads each fill
                    // the buffer gives progress calls with sum 2048, 4096 and then 5000.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        callback.onProgress(total, sum);
                    }
                    fos.flush();
                    // Only verify the checksum when an expected MD5 was supplied
                    if (md5 == null || md5.isEmpty() || md5.equals(MD5Utils.getFileMD5(file))){
                        callback.onSuccess(file);
                    } else {
                        callback.onFailure(new MD5Exception("Failed to verify MD5"));
                    }
                } catch (Exception e) {
                    // This also catches exceptions thrown from onProgress or onSuccess, so the
                    // caller's own errors come back through onFailure.
                    callback.onFailure(e);
                } finally {
                    if (is != null){
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    public interface DownloadCallback{
        void onFailure(Exception e);
        void onProgress(long total, long bytesWritten);
        void onSuccess(File file);
    }
}
