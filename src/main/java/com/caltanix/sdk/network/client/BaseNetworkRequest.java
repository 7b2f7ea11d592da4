package com.caltanix.sdk.network.client;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import device.PrivacyDeviceInfo;

import serialization.JsonFieldName;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Base class for network requests.
 *
 * <p>Subclass and implement:</p>
 * <ul>
 *   <li>{@link #action()} — API endpoint path</li>
 *   <li>{@link #requestData()} — request body (Map or any POJO)</li>
 *   <li>{@link #responseType()} — Gson deserialization target class</li>
 * </ul>
 *
 * <p>Execute via {@link #get}, {@link #post}, {@link #put}, {@link #delete},
 * {@link #upload}, or {@link #postBlocking}.</p>
 */
public abstract class BaseNetworkRequest<T> implements NetworkRequest {

    /**
     * Shared by every request. It must skip these two transport fields so a subclass that returns
     * itself from requestData does not leak them into the body.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(JsonFieldName.NAMING)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaringClass() == BaseNetworkRequest.class
                            && ("options".equals(f.getName()) || "timeoutIntervalSeconds".equals(f.getName()));
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    protected final RequestOptions options = new RequestOptions();
    /**
     * Default of 20 seconds; only setTimeout changes it.
     */
    private double timeoutIntervalSeconds = NetworkDefaults.REQUEST_TIMEOUT_SECONDS;

    // ========== NetworkRequest interface ==========

    @Override
    public final String getAction() {
        return action();
    }

    @Override
    public final double getTimeoutIntervalSeconds() {
        return timeoutIntervalSeconds;
    }

    @Override
    public final byte[] encodeRequestData() {
        // Common params plus request data, encoded as UTF-8 JSON. A non-object requestData makes
        // this throw IllegalArgumentException.
        JsonObject merged = mergeRequestData(requestData());
        return GSON.toJson(merged).getBytes(StandardCharsets.UTF_8);
    }

    // ========== Subclass abstract methods ==========

    /** API endpoint path, not a full URL. */
    protected abstract String action();

    /** Request body — Map or POJO; serialized via Gson. */
    protected abstract Object requestData();

    /** Deserialization target class for the response body. */
    protected abstract Class<T> responseType();

    // ========== Parameter merging ==========

    /** Common parameters merged into the JSON body; request fields overwrite on key conflict. */
    private JsonObject getEffectiveCommonParametersAsJson() {
        // Built fresh on every encode, so changes to game, user or context show up on the next
        // request.
        CommonParams commonParams = new CommonParams();
        // platform
        commonParams.platform = "android";
        // game_id
        commonParams.gameId = ContextConstantUtils.getGameId();
        // user_id
        commonParams.userId = ContextConstantUtils.getUserId();
        // anid
        commonParams.androidId = PrivacyDeviceInfo.getInstance().getAndroidID();
        // environment
        commonParams.environment = RuntimeConstantsUtils.getEnvironment();
        // region
        commonParams.region = ContextConstantUtils.IS_CHINA ? "cn" : "global";

        // device_params
        CommonParams.DeviceParams deviceParams = new CommonParams.DeviceParams();
        // sdk_version
        deviceParams.sdkVersion = ContextConstantUtils.getSdkVersion();
        // game_version
        deviceParams.gameVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
        // package_name
        Context ctx = ContextConstantUtils.getActiveContext();
        // With no active context packageName stays null, and Gson by default leaves the key out.
        if (ctx != null) deviceParams.packageName = ctx.getPackageName();
        // os_version
        deviceParams.osVersion = PrivacyDeviceInfo.getInstance().getOsVersion();
        // device_name
        deviceParams.deviceName = DeviceUtils.getDeviceName();
        // time_zone
        deviceParams.timeZone = DeviceUtils.getCurrentTimeZone();
        // language
        deviceParams.language = LanguageResourceUtils.getDeviceLanguageTag();

        // Device params are sent as one JSON-encoded string field, not as a nested object.
        commonParams.deviceParamsJson = GSON.toJson(deviceParams);

        // POJO → JsonObject; null when it does not serialize to an object.
        JsonElement tree = GSON.toJsonTree(commonParams);
        // Returns null only if Gson does not give an object; the merge then falls back to the
        // request data alone.
        return tree.isJsonObject() ? tree.getAsJsonObject() : null;
    }

    /**
     * Copies entries into a new object so the common-params object is not changed. The element
     * values are shared, not cloned.
     */
    private static JsonObject deepCopy(JsonObject src) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Merge common params with business data; business keys overwrite common keys.
     * No key filtering — all keys preserved.
     */
    protected final JsonObject mergeRequestData(Object requestData) {
        // Common params are computed before the request data, so the body always holds the
        // platform and IDs unless the request overrides them.
        JsonObject baseParams = getEffectiveCommonParametersAsJson();
        JsonObject biz = businessDataToJsonObject(requestData);

        // requestData is empty (null or {}) -> return common params.
        if (biz == null || biz.size() == 0) {
            // A null or empty request still sends the common params; if those are null too, the
            // body is {}.
            return baseParams != null ? baseParams : new JsonObject();
        }
        // baseParams is empty (null / failed to generate) -> biz is passed directly.
        if (baseParams == null || baseParams.size() == 0) {
            // Returns the caller's own JsonObject instance when it was passed in directly.
            return biz;
        }
        // Both are not empty -> merge (request data has priority).
        JsonObject merged = deepCopy(baseParams);
        // add replaces existing keys. For example, base {"a":1,"b":2} merged with request {"b":3}
        // gives {"a":1,"b":3}.
        for (Map.Entry<String, JsonElement> e : biz.entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        return merged;
    }

    /** Serialize mixed requestData (Map / POJO / JsonObject) into a JSON object for Gson. */
    private static JsonObject businessDataToJsonObject(Object requestData) {
        if (requestData == null) {
            return null;
        }
        // Used as is, with no conversion and no copy.
        if (requestData instanceof JsonObject) {
            return (JsonObject) requestData;
        }
        // Map → Gson string → JsonObject
        if (requestData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) requestData;
            // Round-trips through a JSON string to turn a Map with any value types into a
            // JsonObject.
            String jsonStr = GSON.toJson(map);
            return JsonParser.parseString(jsonStr).getAsJsonObject();
        }
        // POJO — Gson tree serialization
        JsonElement tree = GSON.toJsonTree(requestData);
        // A String, number, boolean or array gives a non-object tree; for example, "abc" reaches
        // the throw below.
        if (tree.isJsonObject()) {
            return tree.getAsJsonObject();
        }
        // Non-object top-level (String / Number / Array / Boolean) → reject
        throw new IllegalArgumentException("requestData must be a JSON object (Map, JsonObject, or POJO), got: " + requestData.getClass().getName());
    }

    // ========== HTTP methods ==========

    /** GET request. */
    public void get(ResponseCallback<T> callback) {
        // Every HTTP method passes the same options instance, so fluent setters must run before
        // the call.
        NetworkClient.getInstance().<T>executeAsync(this, HttpMethod.GET, options, responseType(), callback);
    }

    /** POST request. */
    public void post(ResponseCallback<T> callback) {
        NetworkClient.getInstance().<T>executeAsync(this, HttpMethod.POST, options, responseType(), callback);
    }

    /**
     * POST blocking (synchronous).
     */
    public T postBlocking() throws NetworkError {
        // Blocks the calling thread and reports failures as a thrown NetworkError instead of
        // through a callback.
        return NetworkClient.getInstance().execute(this, HttpMethod.POST, options, responseType());
    }

    /** POST request whose callback receives the response with its metadata. */
    public void postWithMeta(ResponseCallback<ResponseWithMeta<T>> callback) {
        NetworkClient.getInstance().executeAsyncWithResponse(this, HttpMethod.POST, options, responseType(), callback);
    }

    /** PUT request. */
    public void put(ResponseCallback<T> callback) {
        NetworkClient.getInstance().<T>executeAsync(this, HttpMethod.PUT, options, responseType(), callback);
    }

    /** DELETE request. */
    public void delete(ResponseCallback<T> callback) {
        NetworkClient.getInstance().<T>executeAsync(this, HttpMethod.DELETE, options, responseType(), callback);
    }

    /**
     * Multipart file upload.
     *
     * @param files    files to upload
     * @param progress optional progress callback
     * @param callback success/failure callback
     */
    public void upload(List<UploadFile> files,
                       final ProgressCallback progress,
                       ResponseCallback<T> callback) {
        // Upload goes through executeAsyncWithHooks, which receives the files and the optional
        // progress callback.
        NetworkClient.getInstance().executeAsyncWithHooks(this, files, options, progress, responseType(), callback);
    }

    // ========== Fluent configuration ==========

    /**
     * Set base URL.
     */
    public BaseNetworkRequest<T> setBaseURL(NetworkUrl baseUrl) {
        options.setBaseUrl(baseUrl);
        return this;
    }

    /**
     * Set timeout interval in seconds; non-positive values are ignored.
     */
    public BaseNetworkRequest<T> setTimeout(double seconds) {
        // Zero, negative values and NaN all fail this check and leave the previous timeout in
        // place.
        if (seconds > 0) {
            this.timeoutIntervalSeconds = seconds;
        }
        return this;
    }

    /** Add cookie. */
    public BaseNetworkRequest<T> addCookie(String key, String value) {
        options.putCookie(key, value);
        return this;
    }

    /** Custom headers. */
    public BaseNetworkRequest<T> addHeader(String key, String value) {
        options.putHeader(key, value);
        return this;
    }

    /**
     * Skip interceptors for this request only.
     */
    public BaseNetworkRequest<T> skipAllInterceptors() {
        options.skipAllInterceptors();
        return this;
    }

    /** Skip dedup alone. */
    public BaseNetworkRequest<T> skipDedup() {
        options.skipDedup();
        return this;
    }

    /** Skip retry alone. */
    public BaseNetworkRequest<T> skipRetry() {
        options.skipRetry();
        return this;
    }

    /** Set per-request cache-control header. */
    public BaseNetworkRequest<T> setCacheControl(String value) {
        options.setCacheControl(value);
        return this;
    }
}
