package com.caltanix.sdk.network.support;

import android.util.Log;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Network logger for the SDK's network client.
 *
 * Controlled via {@link #level}. Default: {info}
 * Output is forwarded to a LogPrinter (default: LogUtil.terminal).
 * Adapters can swap in a printer that routes through their own logging
 * system. Service monitoring events are also traced to rum.
 */
public final class NetworkLogger {

    // ==================== Log level ====================

    public enum Level {
        /**
         * Keep the numbers ascending from none (0) to debug (3): isAtLeast compares them, so each
         * level includes every lower one.
         */
        none(0),
        error(1),
        info(2),
        debug(3);

        private final int level;

        Level(int level) {
            this.level = level;
        }

        /**
         * True when this level is as verbose as other or more so. For example,
         * debug.isAtLeast(info) is true and error.isAtLeast(info) is false.
         */
        public boolean isAtLeast(Level other) {
            return this.level >= other.level;
        }
    }

    /** Controls which log lines are emitted. */
    public Level level = Level.info;

    // ==================== Output printer ====================

    public interface LogPrinter {
        /**
         * Each call carries one whole entry, which may span several lines.
         */
        void println(String message);
    }

    /**
     * Single point of output for all log lines.
     *
     * <p>Default: forwards to {@link LogUtil#terminal} inside the SDK's normal
     * terminal pipeline. Adapters may assign a custom printer if needed.
     */
    public LogPrinter printer = new LogPrinter() {
        @Override
        public void println(String message) {
            // Every entry goes out at debug severity, whichever Level let it through.
            LogUtil.terminal(
                    new CGNormalReportLog.Builder("NetworkLogger", "Network")
                        .logLevel(CGLog.LogLevel.d)
                        .logs(message)
                        .build());
        }
    };

    // ==================== Singleton ====================

    private static final NetworkLogger instance = new NetworkLogger();

    public static NetworkLogger getInstance() {
        return instance;
    }

    private NetworkLogger() {}

    // ==================== Public API ====================
    //
    // All composite log lines are assembled into a single String before
    // calling printer.println(), so a multi-line block is emitted in one call.

    /** Logs HTTP request start. No-op below level info. */
    public void logRequest(String tag, HttpMethod method, String url) {
        if (!level.isAtLeast(Level.info)) return;
        // Locale.US keeps the formatted output the same whatever the device locale is.
        printer.println(String.format(Locale.US, " [%s] %s | uuid: %s", method.getRawValue(), tag, url));
    }

    /**
     * Traces service monitoring for an HTTP response and logs it.
     * Printing is a no-op below level info on success, and at level none on error.
     */
    public void logResponse(String tag,
                            String requestId, String url, double durationSeconds,
                            String requestBody, String responseBody,
                            NetworkError error,
                            Map<String, String> requestHeaders, Map<String, String> responseHeaders) {
        // Monitoring is traced before any level check, so it still happens at level none. The int
        // cast drops the fraction, so 2.9 seconds becomes a latency of 2.
        logServiceMonitoring(url, (int) durationSeconds, tag, requestBody, responseBody, error);

        // Successes print only from info upward, but errors still print at level error.
        if (error == null) {
            if (!level.isAtLeast(Level.info)) return;
        } else {
            if (!level.isAtLeast(Level.error)) return;
        }

        // Converts seconds to whole milliseconds, rounded. For example, 1.2345 s gives 1235 ms.
        long ms = Math.round(durationSeconds * 1000.0);
        String uuid = (requestId != null && !requestId.isEmpty()) ? requestId : "-";

        // Each field is capped at 16384 chars. A longer value keeps its first 16384 chars plus a
        // truncation marker.
        String urlSafe = truncate(url  != null ? url  : "", 16384);
        String reqBody = truncate(requestBody  != null ? requestBody  : "", 16384);
        String resBody = truncate(responseBody != null ? responseBody : "", 16384);

        // Build the entire multi-line block atomically — single printer.println() call.
        StringBuilder sb = new StringBuilder(512);
        sb.append("\u250c\u2500 Response Detail \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500").append('\n');
        if (error == null) {
            sb.append("│ status:[http OK] action:").append(tag).append(" | ").append(ms).append("ms")
                                                           .append(" | uuid:").append(uuid).append('\n');
        } else {
            sb.append("│ status:[http FAIL] action:").append(tag).append(" | durationSeconds:").append(ms).append("ms")
                                                           .append(" | uuid:").append(uuid)
                                                           .append(" | ").append(error).append('\n');
        }

        sb.append("│ url: ").append(urlSafe.isEmpty() ? "(unknown)" : urlSafe).append('\n');

        sb.append("│ request_headers: ").append(requestHeaders == null ? "(null)" : formatHeaders(requestHeaders)).append('\n');
        sb.append("│ request_body: ").append(reqBody.isEmpty() ? "(empty)" : reqBody).append('\n');

        sb.append("│ response_headers: ").append(responseHeaders  != null ? formatHeaders(responseHeaders) : "(null)").append('\n');
        sb.append("│ response_body: ").append(resBody.isEmpty() ? "(empty)" : resBody).append('\n');

        sb.append("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

        printer.println(sb.toString());
    }

    /**
     * Builds one service-monitoring event and passes it to rum. Any exception while building or
     * tracing goes to logcat and is not rethrown.
     */
    public void logServiceMonitoring(String url,
                                     int latency,
                                     String serviceName, String requestBody,
                                     String responseBody, NetworkError error) {
        try
        {
            // 1 means success. An error replaces it with the error's code and swaps the response
            // body for the error's JSON, so the size and response data describe the error.
            int code = 1;
            if (null != error)
            {
                code = error.getCode();
                responseBody = error.toJsonString();
            }
            int requestSize = 0;
            int responseSize = 0;
            // Sizes are character counts of the strings, not byte counts. A null string counts as
            // 0.
            if (null != responseBody)
            {
                responseSize = responseBody.length();
            }
            if (null != requestBody)
            {
                requestSize = requestBody.length();
            }

            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder().setServiceName(serviceName)
                    .setRequestStatusCode(code)
                    .setHttpUrl(url)
                    .setHttpStatus(null == error ? "success" : "failure")
                    .setHttpLatency(latency)
                    .setRequestSize(requestSize)
                    .setResponseSize(responseSize)
                    .setTargetUserId(requestBody)
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(responseBody);
            // errorCode is attached only when the code differs from the success value 1.
            if (code != 1)
                builder.errorCode(code);
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        }
        catch (Exception ex)
        {
            Log.e("ServiceMonitoring", "logServiceMonitoring error: " + ex.getMessage());
        }
    }

    /** Logs successful modular setup. No-op at level none or error. */
    public void logSetupSuccess(String component, String host) {
        if (!level.isAtLeast(Level.info)) return;
        String hostPart = (host != null && !host.isEmpty()) ? " | " + host : "";
        printer.println("[setup] " + component + " OK" + hostPart);
    }

    /** Logs setup failure. No-op at level none. */
    public void logSetupFailure(String component, String reason) {
        if (!level.isAtLeast(Level.error)) return;
        printer.println("[setup] " + component + " FAIL | " + (reason != null ? reason : ""));
    }

    /** Logs a failover event. No-op below level info. */
    public void logGatewayFailover(String tag, int attempt, NetworkUrl from, NetworkUrl to) {
        if (!level.isAtLeast(Level.info)) return;
        printer.println(String.format(Locale.US, "[%s] gateway failover #%d | %s → %s", tag, attempt, from, to));
    }

    /** Logs a retry event. No-op below level info. */
    public void logRetry(String tag, int attempt, double deSeconds) {
        if (!level.isAtLeast(Level.info)) return;
        printer.println(String.format(Locale.US, "[%s] retry #%d after %ss", tag, attempt, deSeconds));
    }

    /** Logs an intercepted call. No-op below level info. */
    public void logIntercepted(String tag, String action) {
        if (!level.isAtLeast(Level.info)) return;
        printer.println(" [" + tag + "] intercepted: " + action);
    }

    // ==================== Formatting helpers ====================

    public static String truncate(String s, int max) {
        // Null becomes "". A string over max keeps its first max chars and appends the count that
        // was cut. For example, 20 chars with max 16 gives 16 chars plus "...[truncated 4 chars]".
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "...[truncated " + (s.length() - max) + " chars]";
    }

    /**
     * Decodes as UTF-8 before truncating, so max counts chars, not bytes. Null or empty data gives
     * "".
     */
    public static String truncateBody(byte[] data, int max) {
        if (data == null || data.length == 0) return "";
        return truncate(new String(data, StandardCharsets.UTF_8), max);
    }

    /**
     * Joins entries as "key: value" separated by " | ", in the map's iteration order. Null values
     * print empty, and a null or empty map prints "(none)". The result is capped at 16384 chars.
     */
    public static String formatHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(e.getKey()).append(": ").append(e.getValue() != null ? e.getValue() : "");
        }
        return truncate(sb.toString(), 16384);
    }
}
