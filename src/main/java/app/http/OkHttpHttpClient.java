package app.http;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpHttpClient implements HttpClient {
    private final OkHttpClient base;
    private final int timeoutSeconds;

    public OkHttpHttpClient() {
        // The 20-second callTimeout spans the whole call, including reading the body, which
        // happens inside the try.
        this.timeoutSeconds = 20;
        this.base = new OkHttpClient.Builder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /** 构建用于本次请求的 OkHttpClient（覆盖 callTimeout） */
    private OkHttpClient clientFor(HttpRequest req) {
        long ms = req.getTimeoutMillis();
        // Zero or negative keeps the 20-second default. For example, 5000 gives a derived 5-second
        // client that shares base's connection pool and dispatcher.
        if (ms <= 0) return base;
        return base.newBuilder().callTimeout(ms, TimeUnit.MILLISECONDS).build();
    }

    @Override
    public HttpResponse2 postMultipart(HttpRequest req, List<UploadFile> files, Map<String, String> fields, ProgressCallback progress) throws NetworkError{

            // 1. 构建 MultipartBody
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    // Entries with a null key or value are skipped without error.
                    if (e.getKey() != null && e.getValue() != null) {
                        builder.addFormDataPart(e.getKey(), e.getValue());
                    }
                }
            }
            if (files != null) {
                for (UploadFile f : files) {
                    // A null f.c falls back to application/octet-stream and a null f.b to "file".
                    // f.d gets no default.
                    String ct = f.contentType != null ? f.contentType : "application/octet-stream";
                    MediaType mediaType = MediaType.parse(ct);
                    String fileName = f.fileName != null ? f.fileName : "file";
                    RequestBody body = RequestBody.create(mediaType, f.data);
                    builder.addFormDataPart(f.formName, fileName, body);
                }
            }

            // 2. 构建 OkHttp Request
            Request.Builder okb = new Request.Builder().url(req.getUrl());
            for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
                okb.header(h.getKey(), h.getValue());
            }
            okb.post(builder.build());
            Request okRequest = okb.build();

            // 3. 取本次 client
            OkHttpClient client = clientFor(req);

            // 4. 进度：仅在开始和结束时回调
            if (progress != null) {
                // Progress reports only 0.0 before the call and 1.0 after the body is fully read.
                // On failure 1.0 is never sent.
                progress.onProgress(0.0);
            }

            // Closing the response returns its connection to the pool.
            try (Response resp = client.newCall(okRequest).execute()) {
                byte[] body = readBytes(resp.body());
                if (progress != null) {
                    progress.onProgress(1.0);
                }
                return new HttpResponse2(resp.code(), body, toHeaderMap(resp.headers()));
            } catch (IOException e) {
                // Cancellation gets its own error, separate from other I/O failures.
                if (isCancellation(e)) throw NetworkError.cancelled();
                throw NetworkError.fromThrowable(e);
            }
    }

    // === 公开 API ===
    @Override public HttpResponse2 send(HttpRequest req) throws NetworkError {
        OkHttpClient client = clientFor(req);
        Request okRequest = buildRequest(req);
        try (Response resp = client.newCall(okRequest).execute()) {
            byte[] body = readBytes(resp.body());
            return new HttpResponse2(resp.code(), body, toHeaderMap(resp.headers()));
        } catch (IOException e) {
            if (isCancellation(e)) throw NetworkError.cancelled();
            throw NetworkError.fromThrowable(e);
        }
    }

    // === helpers ===
    private static boolean isCancellation(IOException e) {
        String m = e.getMessage();
        // Detection relies on the message text. A null message never counts, while "cancel" in any
        // case, as in "Canceled", does.
        if (m == null) return false;
        String lower = m.toLowerCase();
        return lower.contains("cancel") || m.contains("Canceled");
    }

    private static byte[] readBytes(ResponseBody body) throws IOException {
        return (body == null) ? new byte[0] : body.bytes();
    }

    private static Map<String, String> toHeaderMap(Headers headers) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            // Only the first value of a repeated name is kept, so of two Set-Cookie headers only
            // the first survives. Names match case-sensitively.
            if (!m.containsKey(name)) m.put(name, headers.value(i));
        }
        return m;
    }

    private static RequestBody buildBody(HttpRequest req) {
        if (req.hasNoBody()) return null;
        byte[] bytes = req.getBody();
        if (bytes == null) return null;
        // If the type is null or MediaType.parse cannot read it, the body is sent without a
        // Content-Type.
        MediaType mt = req.getContentType() != null ? MediaType.parse(req.getContentType()) : null;
        return RequestBody.create(mt, bytes);
    }

    private static Request buildRequest(HttpRequest req) {
        Request.Builder b = new Request.Builder().url(req.getUrl());
        RequestBody body = buildBody(req);
        // OkHttp rejects a null body for methods that need one, such as POST, and any body for
        // GET.
        b.method(req.getMethod(), body);
        for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        return b.build();
    }
}
