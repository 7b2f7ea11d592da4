/*
 * Builds one Volley request queue on an OkHttp client and applies a retry policy to each request
 * it enqueues. The constructor sets up a 1 MiB disk cache in the app cache directory, an OkHttp
 * client whose timeouts and DNS lookup follow the given timeout, and a queue whose worker threads
 * start at once. The stored timeout decides both the socket limits and the retry policy.
 */
package app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;
import com.caltanix.sdk.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class VolleyClient {
    private RequestQueue requestQueue;
    private OkHttpClient httpClient;
    /**
     * Seconds; zero or negative selects the default path in both methods.
     */
    private int timeout;
    public final int dnsTimeout = 10;

    public VolleyClient(Context context, int timeout) {
        this.timeout = timeout;

        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        LogUtil.terminal(LogUtil.LogType.d, null, "CreateOkHttpClient", "init:");
        // A positive timeout gives connect, read, write, whole call and DNS the same limit;
        // otherwise only DNS is capped, at 10 seconds.
        if(timeout > 0){
            LogUtil.terminal(LogUtil.LogType.d, null, "CreateOkHttpClient", "callTimeout:"+timeout);
            long time = timeout;
            TimeUnit timeUnit = TimeUnit.SECONDS;
            builder.connectTimeout(time, timeUnit);
            builder.readTimeout(time, timeUnit);
            builder.writeTimeout(time, timeUnit);
            builder.callTimeout(time, timeUnit);
            builder.dns(new TimeoutDns(Dns.SYSTEM,time,timeUnit));
        }else{
            builder.dns(new TimeoutDns(Dns.SYSTEM,dnsTimeout,TimeUnit.SECONDS));
        }
        httpClient = builder.build();

        BasicNetwork network = new BasicNetwork(new OkHttpStack(httpClient));

        // Processors plus one, at least 4: 2 cores give 4, 8 cores give 9.
        int cores = Math.max(Runtime.getRuntime().availableProcessors() + 1, 4);
        requestQueue = new RequestQueue(cache, network, cores);
        requestQueue.start();
    }

    public <T> void addRequest(Request<T> request) {
        if(requestQueue == null) {
            return;
        }

        if (timeout > 0) {
            // Seconds become milliseconds with no retries, e.g. 15 gives 15000 ms; otherwise 20000
            // ms with up to 3 retries.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, 0, 1f));
        }else{
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
        }
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }
}
