/*
 * Abstraction for blocking HTTP calls: one method sends a prepared request, the other posts a
 * multipart form built from files and fields, both reporting failure as NetworkError.
 */
package app.http;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.util.List;
import java.util.Map;

public interface HttpClient {
    HttpResponse2 send(HttpRequest req) throws NetworkError;

    /** POST multipart 表单 */
    HttpResponse2 postMultipart(HttpRequest req,
                               List<UploadFile> files,
                               Map<String,String> fields,
                               ProgressCallback progress) throws NetworkError;

}
