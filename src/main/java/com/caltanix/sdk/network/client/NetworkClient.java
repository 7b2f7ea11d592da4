/*
 * Runs the SDK's requests through one shared singleton. Callers first pass a configuration and
 * HTTP client to initialize, which also starts a public-key bootstrap in the background; requests
 * then run on the calling thread or on a bounded worker pool. Each request path takes a Session
 * snapshot of the configuration and client and waits for the current bootstrap attempt to end. It
 * then checks connectivity, encodes the request, runs request interceptors, sends, rejects non-2xx
 * statuses, parses, runs response interceptors, validates and decodes. The plain path uses one
 * endpoint and notifies weakly held listeners; the multipart path fails over across endpoints.
 * Both log timing, headers and a body excerpt, and rethrow failures as NetworkError.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.crypto.PublicKeyFetcher;
import app.crypto.PublicKeyStore;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse2;
import pipeline.RequestInfo;
import interceptor.RequestInterceptor;
import pipeline.RequestListener;
import pipeline.RequestRunner;
import interceptor.ResponseInterceptor;
import protocol.EncodedRequest;
import protocol.ParsedResponse;
import protocol.RequestBuilder;
import protocol.ResponseMeta;
import protocol.ResponseParser;

import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.NetworkMonitor;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkClient {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same configuration, bootstrap state and worker pool.
     */
    private static final NetworkClient INSTANCE = new NetworkClient();
    /**
     * One Gson instance shared by all threads; it only serializes parsed response metadata into
     * log text.
     */
    private static final Gson GSON = new Gson();

    /**
     * Moves NOT_STARTED or FAILED to RUNNING through compareAndSet, then to SUCCESS or FAILED, so
     * at most one bootstrap attempt runs at a time.
     */
    private final AtomicReference<BootstrapState> bootstrapState = new AtomicReference<>(BootstrapState.NOT_STARTED);
    /**
     * Written together with httpClient inside configLock; readers that need a matching pair also
     * take configLock, as currentSession and the bootstrap worker do.
     */
    private volatile NetworkConfigBuilder configuration;
    private final Object configLock = new Object();
    private volatile HttpClient httpClient;
    /**
     * Guards bootstrapLatch and bootstrapError, so replacing the latch, recording an error and
     * counting down happen as one step from a waiter's point of view.
     */
    private final Object keyLock = new Object();
    private final Object listenerLock = new Object();
    /**
     * Holds weak references, so a listener the rest of the app no longer references can be
     * collected; dead entries are removed before each notification.
     */
    private final List<WeakReference<RequestListener>> listeners = new ArrayList<>();
    /**
     * ThreadPoolExecutor adds threads above the 4 core threads only when the 1000-slot queue is
     * full. Up to 8 threads run, and once those are busy and the queue is full, CallerRunsPolicy
     * runs the task on the submitting thread. Bootstrap fetches and async requests share this
     * pool.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1000), new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * Released when a bootstrap attempt ends, whether it succeeds or fails; startBootstrap swaps
     * in a fresh latch when the old one is already at zero, so this field is read under keyLock.
     */
    private CountDownLatch bootstrapLatch = new CountDownLatch(1);
    private NetworkError bootstrapError;
    /**
     * Set only after a successful key fetch and never cleared here; ensureBootstrapped uses it as
     * a lock-free fast path.
     */
    private final AtomicBoolean bootstrapped = new AtomicBoolean(false);

    /**
     * FAILED permits a new attempt, while RUNNING and SUCCESS make startBootstrap return without
     * doing anything.
     */
    private enum BootstrapState {
        NOT_STARTED, RUNNING, SUCCESS, FAILED
    }

    /**
     * Immutable pair read under configLock, so a request keeps one configuration and client even
     * if initialize replaces them mid-flight.
     */
    private static final class Session {
        final NetworkConfigBuilder configuration;
        final HttpClient httpClient;

        Session(NetworkConfigBuilder configuration, HttpClient httpClient) {
            this.configuration = configuration;
            this.httpClient = httpClient;
        }
    }

    /**
     * Normalizes missing values: a null body becomes the empty string, and null or empty headers
     * become the shared immutable empty map, so log calls never receive null from here.
     */
    private static final class HttpResult {
        final HttpResponse2 reply;
        final String body;
        final Map<String, String> headers;

        HttpResult(HttpResponse2 reply, String body, Map<String, String> headers) {
            this.reply = reply;
            this.body = body != null ? body : "";
            this.headers = headers == null || headers.isEmpty() ? Collections.<String, String>emptyMap() : headers;
        }
    }

    private NetworkClient() {
    }

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the client carried by the configuration itself; see initializeWithHttpClient for the
     * steps and their order.
     */
    public void initialize(NetworkConfigBuilder config) {
        initializeWithHttpClient(config, config.httpClient);
    }

    /**
     * May be called more than once: each call replaces the stored configuration and client, and
     * the bootstrap is skipped when a previous one succeeded or is still running.
     */
    public void initializeWithHttpClient(NetworkConfigBuilder config, HttpClient httpClient) {
        NetworkLogger logger = NetworkLogger.getInstance();
        logger.logSetupSuccess("setup", "start initialized");
        synchronized (configLock) {
            this.configuration = config;
            this.httpClient = httpClient;
        }
        // The log level is applied after the new configuration is stored, so requests racing with
        // this call may log once at the old level.
        logger.level = config.logLevel;
        try {
            NetworkMonitor.getInstance().register(config.appContext);
        } catch (Throwable t) {
            logger.logSetupFailure("network_monitor", t.toString());
            // A monitor registration failure is logged and rethrown, so no bootstrap starts and no
            // ready notification or broadcast is sent, but the configuration stays stored.
            throw t;
        }
        // This must run after the fields above are stored, because the bootstrap worker reads
        // configuration and httpClient rather than this argument.
        startBootstrap(config);
        // Listeners are told the client is ready as soon as the bootstrap is scheduled, not when
        // the key fetch finishes; requests still block on the bootstrap latch in prepareSession.
        notifyListenersReady();
        Intent intent = new Intent("com.cgshttpclient.ready");
        // Setting the package limits delivery of the broadcast to receivers inside the host app.
        intent.setPackage(config.appContext.getPackageName());
        config.appContext.sendBroadcast(intent);
    }

    /**
     * Blocks the calling thread through the bootstrap wait, the network call and decoding; only
     * the decoded value is returned, without response metadata.
     */
    public <T> T execute(NetworkRequest request, HttpMethod method, RequestOptions options, Class<T> responseType) throws NetworkError {
        return executeInternal(request, method, options, responseType);
    }

    /**
     * The callback runs on a pool worker, or on the caller's own thread when CallerRunsPolicy
     * applies, and gets exactly one of onSuccess or onError per call.
     */
    public <T> void executeAsync(final NetworkRequest request, final HttpMethod method, final RequestOptions options, final Class<T> responseType,
                                 final ResponseCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = executeInternal(request, method, options, responseType);
                    callback.onSuccess(result);
                } catch (NetworkError error) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Plain request pipeline: encode, run request interceptors, send to a single endpoint, reject
     * non-2xx statuses, parse, run response interceptors, validate and decode. It reports start,
     * completion and failure to listeners and logs each outcome. The locals are declared before
     * the try so the catch blocks can log whatever stage the request reached.
     */
    private <T> ResponseWithMeta<T> executeWithResponse(NetworkRequest request, HttpMethod method, RequestOptions options, Class<T> responseType)
            throws NetworkError {
        String body = "";
        long start = System.nanoTime();
        // Called outside the try, so a notConfigured or cancelled error from here reaches the
        // caller without being logged or reported to listeners.
        Session session = prepareSession();
        NetworkLogger logger = NetworkLogger.getInstance();
        // A null options argument is treated as default options, so interceptors and parsing
        // always receive a non-null object.
        RequestOptions effectiveOptions = options != null ? options : new RequestOptions();
        String action = request.getAction();
        // Only performRequestWithEndpoints writes into this holder; performRequest does not, so on
        // this path the failure logs fall back to body.
        AtomicReference<String> requestURL = new AtomicReference<>();
        HttpResult lastResp = null;
        HttpResponse2 response = null;
        byte[] respBytes = null;
        ParsedResponse parsed = null;
        String encodedUrl = "";
        String bodyString = "";
        try {
            requireNetwork();
            byte[] requestBytes = request.encodeRequestData();
            // Keeps a UTF-8 text copy of the raw request bytes purely for the response log.
            bodyString = new String(requestBytes, StandardCharsets.UTF_8);
            // Interceptors see the already encoded request and run in configured order, each
            // receiving the previous one's output.
            EncodedRequest encoded = applyRequestInterceptors(RequestBuilder.encode(requestBytes, request.getAction(), session.configuration), effectiveOptions, session.configuration);
            encodedUrl = encoded.url;
            RequestInfo info = new RequestInfo(action, encodedUrl, method);
            // Sent only after encoding and interceptors succeed, so a failure in those steps
            // reaches listeners as onFailure with no preceding onStart.
            notifyListenersStart(info);

            double timeout = request.getTimeoutIntervalSeconds();
            // HttpResult.body on this path holds the request URL that performRequest built, which
            // is what gets logged in the body slot below.
            lastResp = performRequest(session, this, action, encoded, method, timeout, effectiveOptions, requestURL);
            response = lastResp.reply;
            body = lastResp.body;
            respBytes = response.body;
            // The request ID from encoding and the response headers go into the parser, so the
            // parsed result can carry them back to the caller.
            parsed = ResponseParser.parse(effectiveOptions, respBytes, new ResponseMeta(encoded.requestId, response.headers));
            parsed = applyResponseInterceptors(parsed, effectiveOptions, session.configuration);
            // Validation runs after the response interceptors, so an interceptor can rewrite a
            // response before it is checked.
            ResponseParser.validate(parsed);
            T value = ResponseParser.decode(parsed, responseType);
            double duration = elapsedSeconds(start);
            logger.logResponse(action, encodedUrl, body, duration, bodyString, parsed.metadata != null ? GSON.toJson(parsed.metadata) : "", null, lastResp.headers, response.headers);
            notifyListenersComplete(info, duration);
            // Returns the decoded value along with the parsed request ID, timestamp, headers and
            // extras.
            return new ResponseWithMeta<>(value, parsed.requestId, parsed.timestampMillis, parsed.headers, parsed.extras);
        } catch (NetworkError error) {
            double duration = elapsedSeconds(start);
            String responseUrl = requestURL.get();
            // Prefers the URL captured during sending; when none was recorded, the text in body is
            // logged instead.
            String urlForLog = responseUrl != null && !responseUrl.isEmpty() ? responseUrl : body;
            String body2 = buildLogBody(parsed, respBytes, error);
            // When failure came before encoding finished, no URL exists yet, so the error's
            // request UUID stands in as the log key; the same value then goes into the listener's
            // RequestInfo.
            if (encodedUrl.isEmpty()) {
                encodedUrl = error.getRequestUUID();
            }
            logger.logResponse(action, encodedUrl, urlForLog, duration, bodyString, body2, error,
                    lastResp != null ? lastResp.headers : null,
                    response != null ? response.headers : null);
            notifyListenersFailure(new RequestInfo(action, encodedUrl != null ? encodedUrl : "", method), duration, error);
            throw error;
        } catch (Exception e) {
            double duration = elapsedSeconds(start);
            NetworkError error = NetworkError.fromThrowable(e);
            String responseUrl = requestURL.get();
            logger.logResponse(action, encodedUrl, responseUrl != null && !responseUrl.isEmpty() ? responseUrl : body, duration,
                    bodyString, buildLogBody(parsed, respBytes, error), error,
                    lastResp != null ? lastResp.headers : null,
                    response != null ? response.headers : null);
            notifyListenersFailure(new RequestInfo(action, encodedUrl != null ? encodedUrl : "", method), duration, error);
            throw error;
        }
    }

    /**
     * Same as executeAsync, but the callback receives the value wrapped with its request ID,
     * timestamp, headers and extras.
     */
    public <T> void executeAsyncWithResponse(final NetworkRequest request, final HttpMethod method, final RequestOptions options, final Class<T> responseType,
                                              final ResponseCallback<ResponseWithMeta<T>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWithMeta<T> meta = executeWithResponse(request, method, options, responseType);
                    callback.onSuccess(meta);
                } catch (NetworkError error) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Schedules executeWithHooks on the worker pool; the callback runs on that worker, or on the
     * caller's thread under CallerRunsPolicy.
     */
    public <T> void executeAsyncWithHooks(final NetworkRequest request, final List<UploadFile> uploadFiles,
                                           final RequestOptions options, final ProgressCallback progressCallback,
                                           final Class<T> responseType, final ResponseCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = executeWithHooks(request, uploadFiles, options, progressCallback, responseType);
                    callback.onSuccess(result);
                } catch (NetworkError error) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Multipart pipeline: like executeWithResponse, but it posts upload files with progress
     * reporting and fails over across endpoints. It does not notify listeners; it logs the request
     * before sending and the outcome afterwards.
     */
    private <T> T executeWithHooks(NetworkRequest request, List<UploadFile> uploadFiles,
                                    RequestOptions options, ProgressCallback progressCallback,
                                    Class<T> responseType) throws NetworkError {
        String encodedUrl = "";
        long start = System.nanoTime();
        Session session = prepareSession();
        NetworkLogger logger = NetworkLogger.getInstance();
        RequestOptions effectiveOptions = options != null ? options : new RequestOptions();
        String action = request.getAction();
        AtomicReference<String> requestURL = new AtomicReference<>();
        HttpResult plain = null;
        String resp = "";
        ParsedResponse parsed = null;
        HttpResponse2 reply = null;
        byte[] respBytes = null;
        String bodyString = "";
        try {
            requireNetwork();
            byte[] requestBytes = request.encodeRequestData();
            bodyString = new String(requestBytes, StandardCharsets.UTF_8);
            EncodedRequest encoded = applyRequestInterceptors(RequestBuilder.encode(requestBytes, request.getAction(), session.configuration), effectiveOptions, session.configuration);
            encodedUrl = encoded.url;
            // Always logged as POST, matching the method performRequestWithEndpoints passes to
            // RequestRunner.
            logger.logRequest(action, HttpMethod.POST, encodedUrl);
            // Converts the request timeout to milliseconds, for example 30.0 seconds becomes
            // 30000; a non-null options.timeoutMillis replaces it.
            long timeoutMs = (long) (request.getTimeoutIntervalSeconds() * 1000.0);
            long effectiveTimeout = effectiveOptions.timeoutMillis != null ? effectiveOptions.timeoutMillis : timeoutMs;

            // Headers are taken from the encoded request after interceptors ran, so interceptor
            // changes reach the multipart call.
            Map<String, String> hdrs = RequestBuilder.headersOf(encoded);
            // requestURL is filled with the last endpoint tried, so the failure logs below can
            // show which gateway was attempted.
            plain = performRequestWithEndpoints(session, this, action, encoded, effectiveTimeout, effectiveOptions, uploadFiles, hdrs, progressCallback, requestURL);
            reply = plain.reply;
            resp = plain.body;
            respBytes = reply.body;
            parsed = ResponseParser.parse(effectiveOptions, respBytes, new ResponseMeta(encoded.requestId, reply.headers));
            parsed = applyResponseInterceptors(parsed, effectiveOptions, session.configuration);
            ResponseParser.validate(parsed);
            T value = ResponseParser.decode(parsed, responseType);
            double duration = elapsedSeconds(start);
            String parsedMeta = parsed.metadata != null ? GSON.toJson(parsed.metadata) : "";
            logger.logResponse(action, encodedUrl, resp, duration, bodyString, parsedMeta, null,
                    plain.headers, reply.headers);
            return value;
        } catch (NetworkError error) {
            double duration = elapsedSeconds(start);
            String responseUrl = requestURL.get();
            String urlForLog = responseUrl != null && !responseUrl.isEmpty() ? responseUrl : resp;
            // When nothing was encoded yet, the error's request UUID is logged in place of the
            // URL.
            logger.logResponse(action, encodedUrl.isEmpty() ? error.getRequestUUID() : encodedUrl, urlForLog, duration, bodyString,
                    buildLogBody(parsed, respBytes, error), error,
                    plain != null ? plain.headers : null,
                    reply != null ? reply.headers : null);
            throw error;
        } catch (Exception e) {
            NetworkError error = NetworkError.fromThrowable(e);
            String responseUrl = requestURL.get();
            logger.logResponse(action, encodedUrl, responseUrl != null && !responseUrl.isEmpty() ? responseUrl : resp,
                    elapsedSeconds(start), bodyString, buildLogBody(parsed, respBytes, error), error,
                    plain != null ? plain.headers : null,
                    reply != null ? reply.headers : null);
            throw error;
        }
    }

    /**
     * Public so code outside this class can report retry attempts; listeners run while
     * listenerLock is held, so a listener that blocks delays every other notification.
     */
    public void notifyListenersRetry(RequestInfo info, int attempt, double delay) {
        synchronized (listenerLock) {
            pruneListeners();
            List<RequestListener> active = snapshotListeners();
            for (RequestListener l : active) {
                l.onRetry(info, attempt, delay);
            }
        }
    }

    /**
     * Discards the metadata from executeWithResponse and keeps only the decoded value.
     */
    private <T> T executeInternal(NetworkRequest request, HttpMethod method, RequestOptions options, Class<T> responseType) throws NetworkError {
        return executeWithResponse(request, method, options, responseType).value;
    }

    /**
     * Starts at most one public-key fetch. It returns early when a fetch already succeeded or is
     * running, re-arms the latch for a new attempt, and fails at once when no override URL is
     * configured. Otherwise it fetches on the worker pool and releases the latch when the attempt
     * ends, success or failure.
     */
    private void startBootstrap(NetworkConfigBuilder config) {
        NetworkLogger logger = NetworkLogger.getInstance();
        // Quick check before the compareAndSet calls; if the state turns SUCCESS right after it,
        // both CAS calls fail and the method only logs and returns.
        if (bootstrapState.get() == BootstrapState.SUCCESS) {
            logger.logSetupSuccess("public_key", "already initialized, skip");
            return;
        }
        // Exactly one caller can win either transition to RUNNING, so concurrent calls never start
        // two fetches.
        if (!bootstrapState.compareAndSet(BootstrapState.NOT_STARTED, BootstrapState.RUNNING) &&
                !bootstrapState.compareAndSet(BootstrapState.FAILED, BootstrapState.RUNNING)) {
            logger.logSetupSuccess("public_key", "bootstrap already running, skip");
            return;
        }
        // Re-arm the latch when a previous bootstrap already completed
        synchronized (keyLock) {
            // A count of 1 means the latch was never released and can be reused; a count of 0
            // means an earlier attempt finished, and waiters would pass through it at once.
            if (bootstrapLatch.getCount() == 0) {
                bootstrapLatch = new CountDownLatch(1);
            }
        }

        // With no config or no override URL nothing is fetched; the error is recorded, the state
        // set to FAILED and the latch released, so waiters return at once.
        if (config == null || config.overrideUrl == null) {
            NetworkError error;
            synchronized (keyLock) {
                error = bootstrapError = NetworkError.publicKeyNotReady(
                        "No usable RSA public key: provide embedded PEM, existing cache, or publicKeyFetchUrl", null);
                bootstrapState.set(BootstrapState.FAILED);
                bootstrapLatch.countDown();
            }
            logger.logSetupFailure("public_key", error.toString());
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkLogger logger = NetworkLogger.getInstance();
                NetworkError error = null;
                try {
                    HttpClient client;
                    NetworkConfigBuilder cfg;
                    // Reads the latest stored pair under configLock rather than the config
                    // argument, so a re-initialize before the task runs is picked up.
                    synchronized (configLock) {
                        client = httpClient;
                        cfg = configuration;
                    }
                    // On this early return, the finally block still records the error and releases
                    // the latch.
                    if (client == null || cfg == null) {
                        error = NetworkError.publicKeyNotReady("NetworkClient configuration lost", null);
                        logger.logSetupFailure("public_key_fetch", error.toString());
                        bootstrapState.set(BootstrapState.FAILED);
                        return;
                    }
                    PublicKeyFetcher.fetchPublicKey(cfg, client);
                    logger.logSetupSuccess("public_key_fetch", "persisted");
                    // The flag is set before the state, so once ensureBootstrapped sees it, later
                    // calls skip the key-store check.
                    bootstrapped.set(true);
                    bootstrapState.set(BootstrapState.SUCCESS);
                } catch (NetworkError bootstrapFailure) {
                    error = bootstrapFailure;
                    bootstrapState.set(BootstrapState.FAILED);
                    logger.logSetupFailure("public_key_fetch", error.toString());
                } catch (Throwable t) {
                    error = NetworkError.fromThrowable(t);
                    bootstrapState.set(BootstrapState.FAILED);
                    logger.logSetupFailure("public_key_fetch", error.toString());
                } finally {
                    synchronized (keyLock) {
                        bootstrapError = error;
                        bootstrapLatch.countDown();
                    }
                }
            }
        });
    }

    /**
     * Starts a bootstrap only when none has succeeded in this process and the key store has no
     * key; with a key cached from earlier, no fetch is made.
     */
    private void ensureBootstrapped() {
        if (bootstrapped.get()) {
            return;
        }
        boolean needBootstrap;
        NetworkConfigBuilder config;
        synchronized (configLock) {
            config = configuration;
            // The key-store check runs under configLock together with the configuration read, so
            // both belong to the same moment.
            needBootstrap = !PublicKeyStore.getInstance().hasPublicKey();
        }
        if (!needBootstrap) {
            return;
        }
        startBootstrap(config);
    }

    /**
     * Blocks until the current bootstrap attempt ends. The method returns normally whether that
     * attempt succeeded or failed; callers are not handed bootstrapError here.
     */
    private void awaitBootstrap() throws NetworkError {
        ensureBootstrapped();
        while (true) {
            CountDownLatch latch;
            synchronized (keyLock) {
                latch = bootstrapLatch;
            }
            try {
                // Waits without a timeout, so a request stays blocked while a fetch is RUNNING on
                // the worker pool.
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing so the caller's thread still sees
                // that it was interrupted.
                Thread.currentThread().interrupt();
                throw NetworkError.cancelled();
            }
            // A newer bootstrap replaced the awaited latch: wait for that one instead
            synchronized (keyLock) {
                if (latch != bootstrapLatch) {
                    continue;
                }
            }
            // A key now present means any earlier recorded failure no longer applies, so it is
            // cleared.
            if (PublicKeyStore.getInstance().hasPublicKey()) {
                synchronized (keyLock) {
                    bootstrapError = null;
                }
            }
            return;
        }
    }

    /**
     * Trusts the network monitor first; when it reports no connection, it asks ConnectivityManager
     * directly through the configured app context before giving up with noNetwork.
     */
    private void requireNetwork() throws NetworkError {
        if (NetworkMonitor.getInstance().isConnected()) {
            return;
        }
        Context context = null;
        synchronized (configLock) {
            if (configuration != null) {
                context = configuration.appContext;
            }
        }
        if (context != null && isNetworkAvailable(context)) {
            return;
        }
        throw NetworkError.noNetwork();
    }

    /**
     * Returns true only when there is an active network and its capabilities include INTERNET; a
     * missing manager, network or capabilities object counts as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Throws notConfigured unless both configuration and client are set, which is the case only
     * after initialize has run.
     */
    private Session currentSession() throws NetworkError {
        synchronized (configLock) {
            if (configuration != null && httpClient != null) {
                return new Session(configuration, httpClient);
            }
        }
        throw NetworkError.notConfigured();
    }

    /**
     * The session snapshot is taken before the bootstrap wait, so a request uses the configuration
     * that was current when it started.
     */
    private Session prepareSession() throws NetworkError {
        Session session = currentSession();
        awaitBootstrap();
        return session;
    }

    /**
     * Uses System.nanoTime, which is immune to wall-clock changes; for example 1,500,000,000 ns
     * gives 1.5 seconds.
     */
    private static double elapsedSeconds(long startNanos) {
        long elapsed = System.nanoTime() - startNanos;
        return elapsed / 1_000_000_000.0;
    }

    /**
     * Must be called while holding listenerLock, because ArrayList is not thread-safe and the
     * iterator removes entries in place.
     */
    private void pruneListeners() {
        Iterator<WeakReference<RequestListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<RequestListener> ref = iterator.next();
            if (ref.get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Copies the still-live listeners into a new list so the loop holds strong references, and
     * none can be collected mid-iteration.
     */
    private List<RequestListener> snapshotListeners() {
        List<RequestListener> active = new ArrayList<>();
        for (WeakReference<RequestListener> ref : listeners) {
            RequestListener l = ref.get();
            if (l != null) {
                active.add(l);
            }
        }
        return active;
    }

    /**
     * Listener callbacks run on the request thread while listenerLock is held, so a slow listener
     * delays other requests' notifications.
     */
    private void notifyListenersStart(RequestInfo info) {
        synchronized (listenerLock) {
            pruneListeners();
            List<RequestListener> active = snapshotListeners();
            for (RequestListener l : active) {
                l.onStart(info);
            }
        }
    }

    private void notifyListenersComplete(RequestInfo info, double duration) {
        synchronized (listenerLock) {
            pruneListeners();
            List<RequestListener> active = snapshotListeners();
            for (RequestListener l : active) {
                l.onComplete(info, duration);
            }
        }
    }

    private void notifyListenersFailure(RequestInfo info, double duration, NetworkError error) {
        synchronized (listenerLock) {
            pruneListeners();
            List<RequestListener> active = snapshotListeners();
            for (RequestListener l : active) {
                l.onFailure(info, duration, error);
            }
        }
    }

    private void notifyListenersReady() {
        synchronized (listenerLock) {
            pruneListeners();
            List<RequestListener> active = snapshotListeners();
            for (RequestListener l : active) {
                l.onReady();
            }
        }
    }

    /**
     * Accepts 200 through 299 inclusive; any other code, for example 304 or 500, becomes an http
     * error carrying the body truncated with a limit of 16384.
     */
    private static void checkHttpStatus(HttpResponse2 response) throws NetworkError {
        int code = response.statusCode;
        if (code >= 200 && code <= 299) return;
        throw NetworkError.httpError(code, "", NetworkLogger.truncateBody(response.body, 16384));
    }

    /**
     * Sends one request to one endpoint with no failover; a per-request base URL in options
     * replaces the configured one.
     */
    private static HttpResult performRequest(Session session, NetworkClient client, String action, EncodedRequest encoded,
                                             HttpMethod method, double timeout,
                                             RequestOptions options, AtomicReference<String> requestURL) throws NetworkError {
        NetworkUrl endpoint = options != null && options.baseUrl != null ? options.baseUrl : session.configuration.baseUrl;
        AtomicReference<String> url = new AtomicReference<>();
        HttpRequest httpRequest = RequestBuilder.build(encoded, endpoint, method, timeout, options);
        url.set(httpRequest.getUrl());
        HttpResponse2 response = session.httpClient.send(httpRequest);
        // Checked before the result is built, so a non-2xx response surfaces only as the thrown
        // error and its body snippet.
        checkHttpStatus(response);
        String finalUrl = url.get();
        // The URL of the built request goes into HttpResult's body slot, and the built request's
        // headers become the logged request headers.
        return new HttpResult(response, finalUrl, httpRequest.getHeaders());
    }

    // Tries the primary endpoint, then each fallback, until one succeeds
    private static HttpResult performRequestWithEndpoints(
            Session session, NetworkClient client, String action, EncodedRequest encoded,
            long timeoutMillis, RequestOptions options, List<UploadFile> uploadFiles,
            Map<String, String> headers, ProgressCallback progressCallback,
            AtomicReference<String> requestURL) throws NetworkError {
        // Endpoints are tried in list order; a NetworkError from one attempt, including a non-2xx
        // status, is kept and the next endpoint is tried.
        List<NetworkUrl> endpoints = buildEndpointList(session.configuration, options);
        NetworkError lastError = null;
        for (int i = 0; i < endpoints.size(); i++) {
            final NetworkUrl url = endpoints.get(i);
            // Logs each switch with the failed endpoint and its replacement, for example index 1
            // moving from the primary to the first fallback.
            if (i > 0) {
                NetworkLogger.getInstance().logGatewayFailover(action, i, endpoints.get(i - 1), url);
            }
            final AtomicReference<String> urlRef = new AtomicReference<>();
            final AtomicReference<Map<String, String>> headersRef = new AtomicReference<>();
            try {
                final NetworkUrl finalUrl = url;
                // The callable rebuilds the HTTP request for this endpoint each time it runs and
                // records its URL and headers, so the holders reflect the last request built.
                HttpResponse2 response = RequestRunner.run(
                        null, client, action, encoded.url, HttpMethod.POST,
                        new Callable<HttpResponse2>() {
                            @Override
                            public HttpResponse2 call() throws Exception {
                                HttpRequest httpRequest = RequestBuilder.buildForUrl(
                                        encoded, finalUrl, timeoutMillis, options);
                                urlRef.set(httpRequest.getUrl());
                                headersRef.set(httpRequest.getHeaders());
                                return session.httpClient.postMultipart(
                                        httpRequest, uploadFiles, headers, progressCallback);
                            }
                        });
                // Raises the status error inside the try, so a 5xx from one gateway moves on to
                // the next instead of returning.
                checkHttpStatus(response);
                String finalUrlStr = urlRef.get();
                if (finalUrlStr == null || finalUrlStr.isEmpty()) {
                    finalUrlStr = url.toString();
                }
                // When the built request had no URL, the endpoint's own string form is recorded
                // instead.
                if (requestURL != null) {
                    requestURL.set(finalUrlStr);
                }
                return new HttpResult(response, finalUrlStr, headersRef.get());
            } catch (NetworkError error) {
                lastError = error;
            }
            // Records the URL of the attempt that just failed, so after the loop requestURL names
            // the last gateway tried.
            if (requestURL != null) {
                String finalUrl2 = urlRef.get();
                if (finalUrl2 == null || finalUrl2.isEmpty()) {
                    finalUrl2 = url.toString();
                }
                requestURL.set(finalUrl2);
            }
        }
        // After all endpoints fail, only the last endpoint's error is thrown; earlier errors are
        // dropped.
        if (lastError != null) {
            throw lastError;
        }
        // Reached only when the endpoint list is empty.
        throw new NetworkError(NetworkError.Kind.unknown, 0, "No gateway endpoint configured", "", null);
    }

    /**
     * A per-request base URL gives a one-entry list. Otherwise the configured base URL comes
     * first, then fallbacks in order, skipping nulls and duplicates by equals: base A with
     * fallbacks [B, null, A, C] gives [A, B, C].
     */
    private static List<NetworkUrl> buildEndpointList(NetworkConfigBuilder config, RequestOptions options) {
        if (options != null && options.baseUrl != null) {
            // Single-element list — no failover for per-request override
            List<NetworkUrl> single = new ArrayList<>();
            single.add(options.baseUrl);
            return single;
        }
        List<NetworkUrl> endpoints = new ArrayList<>();
        endpoints.add(config.baseUrl);
        for (NetworkUrl url : config.fallbackUrls) {
            if (url != null && !endpoints.contains(url)) {
                endpoints.add(url);
            }
        }
        return endpoints;
    }

    /**
     * Skipped entirely when options disable interceptors; otherwise each configured interceptor
     * runs in order, and the first failure stops the chain.
     */
    private static EncodedRequest applyRequestInterceptors(EncodedRequest request,
                                                           RequestOptions options, NetworkConfigBuilder config)
            throws NetworkError {
        if (options != null && options.interceptorsDisabled) {
            return request;
        }
        NetworkLogger logger = NetworkLogger.getInstance();
        EncodedRequest current = request;
        for (RequestInterceptor interceptor : config.requestInterceptors) {
            try {
                current = interceptor.intercept(current);
            } catch (NetworkError error) {
                logger.logIntercepted("request", error.getMessage());
                throw error;
            } catch (Exception error) {
                String description = error.getMessage() != null ? error.getMessage() : error.toString();
                logger.logIntercepted("request", description);
                throw NetworkError.intercepted(description);
            }
        }
        return current;
    }

    private static ParsedResponse applyResponseInterceptors(ParsedResponse response,
                                                            RequestOptions options, NetworkConfigBuilder config)
            throws NetworkError {
        // The response chain is gated by authDisabled, not interceptorsDisabled, so the two chains
        // can be turned off independently.
        if (options != null && options.authDisabled) {
            return response;
        }
        NetworkLogger logger = NetworkLogger.getInstance();
        ParsedResponse current = response;
        for (ResponseInterceptor interceptor : config.responseInterceptors) {
            try {
                current = interceptor.intercept(current);
            } catch (NetworkError error) {
                logger.logIntercepted("response", error.getMessage());
                throw error;
            } catch (Exception error) {
                String description = error.getMessage() != null ? error.getMessage() : error.toString();
                logger.logIntercepted("response", description);
                throw NetworkError.intercepted(description);
            }
        }
        return current;
    }

    /**
     * Chooses the log body in order: parsed metadata as JSON, then the http error's body snippet
     * when non-empty, then the raw response bytes truncated with limit 16384, otherwise the empty
     * string.
     */
    private static String buildLogBody(ParsedResponse parsed, byte[] respBytes, NetworkError error) {
        if (parsed != null && parsed.metadata != null) {
            return GSON.toJson(parsed.metadata);
        }
        if (error.getKind() == NetworkError.Kind.http) {
            String snippet = error.getHttpResponseBodySnippet();
            if (snippet != null && !snippet.isEmpty()) {
                return snippet;
            }
        }
        if (respBytes != null && respBytes.length > 0) {
            return NetworkLogger.truncateBody(respBytes, 16384);
        }
        return "";
    }
}
