package com.caltanix.sdk.network.client;

import a1.b2.c3_2;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.IErrorCode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Unified error for {@link NetworkClient}.
 */
public final class NetworkError extends Exception {

    // ---------- Kind ----------

    public enum Kind {
        /**
         * Raw codes are written as kind_raw_value in toJsonString. Only noNetwork uses -1, which
         * matches the code that noNetwork() stores.
         */
        noNetwork(-1),
        http(1),
        gateway(2),
        business(3),
        intercepted(4),
        encryption(5),
        decoding(6),
        cancelled(7),
        /** RSA public key not ready */
        publicKey(8),
        unknown(99);

        private final int code;

        Kind(int code) { this.code = code; }

        public int getRawValue() { return code; }
    }

    // ---------- Fields ----------

    private static final Gson gson = new Gson();

    /**
     * Decides how populateError fills a CGSDKError: gateway and business get the uni fields, and
     * every other kind gets the JSON dump.
     */
    private final Kind kind;

    /**
     * Numeric error code.
     */
    private final int code;

    /** Request UUID; "" when unavailable. */
    private final String requestUUID;

    /** Optional unified context. */
    private final String uniContext;

    /** Optional unified cause. */
    private final String uniCause;

    /** Original throwable when the error was wrapped. */
    private final Throwable underlying;
    /**
     * Excerpt of the HTTP response body. Only httpError sets it; it may be null here, but the
     * getter returns "" and the JSON leaves it out when empty.
     */
    private final String httpResponseBodySnippet;

    NetworkError(Kind kind, int code, String message, String requestUUID,
                  String uniContext, String uniCause, Throwable underlying,
                 String httpResponseBodySnippet) {
        super(message);
        this.kind = kind;
        this.code = code;
        // Normalised so getRequestUUID never returns null. An empty value is still written as
        // "request_uuid" in the JSON.
        this.requestUUID = requestUUID != null ? requestUUID : "";
        this.uniContext = uniContext;
        this.uniCause = uniCause;
        this.underlying = underlying;
        this.httpResponseBodySnippet = httpResponseBodySnippet;
    }

    // ---------- APIs ----------


    public NetworkError(Kind kind, int code, String message, String requestUUID, Throwable underlying) {
        // Leaves uni context, uni cause and body snippet unset.
        this(kind, code, message, requestUUID, null, null, underlying, null);
    }

    /** Not configured. */
    public static NetworkError notConfigured() {
        return new NetworkError(Kind.unknown, 0,
                "NetworkClient not configured. Call NetworkClient.setup() first.",
                "", null, null, null, null);
    }

    /**
     * RSA public key not available yet.
     */
    public static NetworkError publicKeyNotReady(String message, Throwable underlying) {
        return new NetworkError(Kind.publicKey, 0,
                message != null && !message.isEmpty() ? message : "RSA public key not ready",
                "", null, null, underlying, null);
    }

    /** Build from an arbitrary {@link Throwable}. */
    public static NetworkError fromThrowable(Throwable t) {
        // Hands back the same instance, so a NetworkError is never wrapped twice. A null t throws
        // NullPointerException on the next line.
        if (t instanceof NetworkError) return (NetworkError) t;
        // Falls back to toString when the message is null, which includes the class name.
        String msg = t.getMessage() != null ? t.getMessage() : t.toString();
        return new NetworkError(Kind.unknown, 0, msg, "", null, null, t, null);
    }

    /** Business error. */
    public static NetworkError businessError(int code, String message, String requestUUID) {
        return businessErrorWithContext(code, message, requestUUID, null, null);
    }

    /** Business error with optional unified context/cause. */
    public static NetworkError businessErrorWithContext(int code, String message, String requestUUID,
                                                        String uniContext, String uniCause) {
        return new NetworkError(Kind.business, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    /** Gateway-level error. */
    public static NetworkError gatewayError(int code, String message, String requestUUID) {
        return gatewayErrorWithContext(code, message, requestUUID, null, null);
    }

    /** Gateway-level error with optional unified context/cause. */
    public static NetworkError gatewayErrorWithContext(int code, String message, String requestUUID,
                                                       String uniContext, String uniCause) {
        return new NetworkError(Kind.gateway, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    /** HTTP-level error; falls back to "HTTP code" when no message is given. */
    public static NetworkError httpError(int code, String message, String httpResponseBodySnippet) {
        // Both a null and an empty message fall back. For example, code 503 with no message gives
        // "HTTP 503".
        String finalMsg = (message != null && !message.isEmpty()) ? message : "HTTP " + code;
        return new NetworkError(Kind.http, code, finalMsg, "", null, null, null, httpResponseBodySnippet);
    }
    /** No network. */
    public static NetworkError noNetwork() {
        return new NetworkError(Kind.noNetwork, -1, "No network connection", "", null, null, null, null);
    }

    /** Intercepted. */
    public static NetworkError intercepted(String message) {
        return new NetworkError(Kind.intercepted, 0, message, "", null, null, null, null);
    }

    /** Encryption/decryption failed. */
    public static NetworkError encryptionFailed(Throwable t) {
        return new NetworkError(Kind.encryption, 0, c3_2.d4(1396), "", null, null, t, null);
    }

    /** Response decoding failed. */
    public static NetworkError decodingFailed(Throwable t) {
        return new NetworkError(Kind.decoding, 0, "Response decoding failed", "", null, null, t, null);
    }

    /** Request cancelled. */
    public static NetworkError cancelled() {
        return new NetworkError(Kind.cancelled, 0, "Request cancelled", "", null, null, null, null);
    }

    // ---------- Accessors ----------

    /** Numeric error code. */
    public int getCode() { return code; }

    public String getHttpResponseBodySnippet() {
        return httpResponseBodySnippet == null ? "" : httpResponseBodySnippet;
    }

    public Kind getKind() { return kind; }

    /**
     * The URL of the failed request; an error made here carries none, so it is empty.
     */
    public String getRequestUrl() { return ""; }

    public String getRequestUUID() { return requestUUID; }

    /**
     * Populate a {@link CGSDKError} with this error's context.
     */
    public CGSDKError populateError(CGSDKError error) {
        // Gateway and business errors carry server uni fields. Null context or cause leaves any
        // existing value on the error in place.
        if (Kind.gateway == getKind() || Kind.business == getKind()) {
            error.setUniCode(getCode());
            error.setUniMsg(getMessage());
            if (uniContext != null) {
                error.setUniContext(uniContext);
            }
            if (uniCause != null) {
                error.setUniCause(uniCause);
            }
            return error;
        }
        // Other kinds overwrite uniCause with the full JSON from toJsonString.
        error.setUniCause(toJsonString());
        return error;
    }

    /**
     * Convert to {@link CGSDKError} for SDK callback propagation.
     */
    public CGSDKError toCGSDKError(IErrorCode code) {
        return populateError(CGSDKError.createError(code));
    }

    // ---------- String representation ----------

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[")
                .append(kind)
                .append("(code:")
                .append(code)
                .append(")] ")
                .append(getMessage());
        // Empty optional parts are left out of the text, as they are in toJsonString.
        if (requestUUID != null && !requestUUID.isEmpty()) {
            sb.append(" | uuid:").append(requestUUID);
        }
        if (uniContext != null && !uniContext.isEmpty()) {
            sb.append(" | uni_context:").append(uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            sb.append(" | uni_cause:").append(uniCause);
        }
        if (underlying != null) {
            // Prints "cause:null" when the wrapped throwable has no message.
            sb.append(" | cause:").append(underlying.getMessage());
        }
        return sb.toString();
    }

    // ---------- JSON string ----------

    /**
     * Serializes this error's fields into a JSON string.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("kind", kind.name());
        json.addProperty("kind_raw_value", kind.getRawValue());
        json.addProperty("code", code);
        String msg = getMessage();
        json.addProperty("message", msg != null ? msg : "");
        // Always present; "" when no UUID was given.
        json.addProperty("request_uuid", requestUUID);
        if (uniContext != null && !uniContext.isEmpty()) {
            json.addProperty("uni_context", uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            json.addProperty("uni_cause", uniCause);
        }
        if (httpResponseBodySnippet != null && !httpResponseBodySnippet.isEmpty()) {
            json.addProperty("http_response_body_snippet", httpResponseBodySnippet);
        }
        // Records only the type and message of the wrapped throwable; its stack trace is not
        // serialized.
        if (underlying != null) {
            json.addProperty("underlying_type", underlying.getClass().getName());
            String uMsg = underlying.getMessage();
            json.addProperty("underlying_message", uMsg != null ? uMsg : "");
        }
        return gson.toJson(json);
    }
}
