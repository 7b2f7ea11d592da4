/*
 * Fetches the RSA public key from a configured endpoint and stores it in PublicKeyStore.
 * fetchPublicKey builds a POST, sends it through the given HttpClient, logs the exchange, rejects
 * non-2xx status, then tries parseSignedResponse. A signed envelope is checked against the PEM in
 * config.pathPrefix before its public_key and version are stored by applyPublicKeyResult. Any
 * other body is accepted only when config.pathPrefix is empty, and its PEM is taken from raw text
 * or found in JSON by findPemInJson. The class keeps no state of its own.
 */
package app.crypto;

import android.text.TextUtils;

import com.caltanix.sdk.network.client.NetworkConfigBuilder;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.crypto.CryptoException;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Map;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse2;

public final class PublicKeyFetcher {

    /**
     * Turns a System.nanoTime start mark into seconds for the logger; 1,500,000,000 ns elapsed
     * gives 1.5.
     */
    private static double elapsedSeconds(long t0) {
        return (System.nanoTime() - t0) / 1_000_000_000.0;
    }

    /**
     * Returns null for an empty body. Text containing a PEM header anywhere is returned whole;
     * otherwise the PEM is searched for in parsed JSON. Text that fails to parse raises
     * decodingFailed instead of returning null.
     */
    private static String extractPemFromBody(byte[] body) throws NetworkError {
        if (body == null || body.length == 0) {
            return null;
        }
        String raw = new String(body, StandardCharsets.UTF_8).trim();
        if (raw.contains("-----BEGIN")) {
            return raw;
        }
        try {
            JsonElement root = JsonParser.parseString(raw);
            String pem = findPemInJson(root);
            if (pem != null && !pem.isEmpty()) {
                return pem;
            }
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
        return null;
    }

    /**
     * POST publicKeyFetchUrl 拉取 RSA 公钥。带签名的网关响应先校验 x-signature，再保存公钥与版本号；
     * 否则仅在未配置签名根公钥时，直接从响应体中提取 PEM 保存。
     */
    public static void fetchPublicKey(NetworkConfigBuilder config, HttpClient engine) throws NetworkError {
        // config.overrideUrl is the fetch target; a null config or URL fails before any request is
        // built.
        NetworkUrl urlStr = config == null ? null : config.overrideUrl;
        if (urlStr == null) {
            throw NetworkError.publicKeyNotReady("publicKeyFetchUrl not configured", null);
        }

        if (engine == null) {
            throw NetworkError.publicKeyNotReady("NetworkEngine not available", null);
        }

        double timeoutSec = config.timeoutSeconds;
        // Seconds are truncated to whole milliseconds, so 1.5 gives 1500. Zero, negative or
        // sub-millisecond values such as 0.0004 fall back to 20000 ms.
        long timeoutMs = (long) (timeoutSec * 1000.0);
        if (timeoutMs <= 0) {
            timeoutMs = 20_000;
        }

        HttpRequest.HttpRequestBuilder httpBuilder = HttpRequest.builder()
                .setMethod("POST")
                .setUrlFrom(urlStr)
                .setTimeoutMillis(timeoutMs)
                .putHeader("Accept", "*/*")
                .putHeader("X-Security-Version", config.namespace);

        byte[] gatewayBody = config.body;
        // A non-empty configured body is sent with its content type, defaulting to JSON UTF-8.
        // Otherwise an explicit empty body with no content type is set.
        if (gatewayBody != null && gatewayBody.length > 0) {
            String ct = config.contentType;
            if (ct == null || ct.isEmpty()) {
                ct = "application/json; charset=utf-8";
            }
            httpBuilder.setBody(gatewayBody, ct);
        } else {
            httpBuilder.setBody(new byte[0], null);
        }

        HttpRequest httpRequest = httpBuilder.build();
        long startNs = System.nanoTime();
        NetworkLogger netLog = NetworkLogger.getInstance();
        String logUrl = httpRequest.getUrl();
        // The request text is captured before sending, so both success and failure log entries can
        // include it.
        String reqText = requestBodyForLog(httpRequest);

        HttpResponse2 resp;
        try {
            resp = engine.send(httpRequest);
        } catch (NetworkError e) {
            netLog.logResponse("public_key.fetch", "-", logUrl, elapsedSeconds(startNs), reqText, "", e,
                    httpRequest.getHeaders(), null);
            throw e;
        } catch (Exception e) {
            NetworkError ce = NetworkError.fromThrowable(e);
            netLog.logResponse("public_key.fetch", "-", logUrl, elapsedSeconds(startNs), reqText, "", ce,
                    httpRequest.getHeaders(), null);
            throw ce;
        }

        // The status error is held back rather than thrown, so the response and its body,
        // truncated at 16384, are logged before failing.
        NetworkError httpErr = null;
        try {
            checkHttpStatus(resp);
        } catch (NetworkError e) {
            httpErr = e;
        }
        String respText = NetworkLogger.truncateBody(resp.body, 16384);
        netLog.logResponse("public_key.fetch", "-", logUrl, elapsedSeconds(startNs), reqText, respText, httpErr,
                httpRequest.getHeaders(), resp.headers);
        if (httpErr != null) {
            throw httpErr;
        }

        // A non-null result means a signed envelope passed verification. parseSignedResponse
        // throws for envelopes that fail, so the else branch only runs when the body was not an
        // envelope at all.
        PublicKeyResult fwd = parseSignedResponse(config, resp);
        if (fwd != null) {
            applyPublicKeyResult(fwd);
        } else {
            // With a verification PEM in config.pathPrefix, an unsigned body is rejected instead
            // of falling back to plain PEM extraction.
            if (!TextUtils.isEmpty(config.pathPrefix)) {
                throw NetworkError.publicKeyNotReady("Signed gateway response required when publicKeySignatureRootPem is configured", null);
            }
            String pem = extractPemFromBody(resp.body);
            if (pem == null || pem.isEmpty()) {
                throw NetworkError.publicKeyNotReady("Server response did not contain a valid RSA PEM", null);
            }
            try {
                // Only the trimmed PEM is stored here and the protocol version is left unchanged.
                // PublicKeyStore parses the text only later, in getPublicKey.
                PublicKeyStore.getInstance().setStoredPem(pem.trim());
            } catch (Exception e) {
                throw NetworkError.publicKeyNotReady("Invalid RSA public key from server", e);
            }
        }
    }

    /**
     * Holds the public_key and the optional version read from a verified envelope; version is null
     * when absent or JSON null.
     */
    private static final class PublicKeyResult {
        String publicKey;
        String version;
    }

    /**
     * Returns the value of the first key that matches case-insensitively, in the map's iteration
     * order. Returns null for a null or empty map or when nothing matches.
     */
    private static String findHeaderIgnoreCase(Map<String, String> headers, String name) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * A null or empty version skips the write, so the previously stored protocol version stays.
     * Any exception while storing, including a null publicKey, becomes publicKeyNotReady.
     */
    private static void applyPublicKeyResult(PublicKeyResult result) throws NetworkError {
        try {
            String pem = result.publicKey.trim();
            PublicKeyStore.getInstance().setStoredPem(pem);
            if (!TextUtils.isEmpty(result.version)) {
                PublicKeyStore.getInstance().setProtocolVersion(result.version);
            }
        } catch (Exception e) {
            throw NetworkError.publicKeyNotReady("Invalid RSA public key from server", e);
        }
    }

    /**
     * Returns "(empty)" for a missing body, otherwise its UTF-8 text truncated at 16384.
     */
    private static String requestBodyForLog(HttpRequest httpRequest) {
        byte[] rb = httpRequest.getBody();
        if (rb == null || rb.length == 0) {
            return "(empty)";
        }
        return NetworkLogger.truncate(new String(rb, StandardCharsets.UTF_8), 16384);
    }

    /**
     * Searches depth-first. A string counts only if it contains a PEM header. In an object, the
     * listed keys are tried in order and each value is searched recursively, with "data" last. For
     * {"data":{"pem":"-----BEGIN..."}} no listed key is present, so the search descends into data
     * and returns the pem value. Arrays, numbers and booleans yield null.
     */
    private static String findPemInJson(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString().trim();
            if (s.contains("-----BEGIN")) {
                return s;
            }
            return null;
        }
        if (!el.isJsonObject()) {
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        String[] tryKeys = {
                "publicKey", "public_key", "pem", "rsaPublicKey", "rsa_public_key",
                "publicKeyPem", "public_key_pem",
        };
        for (String k : tryKeys) {
            if (o.has(k)) {
                String nested = findPemInJson(o.get(k));
                if (nested != null) {
                    return nested;
                }
            }
        }
        // Unlike the listed keys, whatever the search of data returns is final, even null.
        if (o.has("data")) {
            return findPemInJson(o.get("data"));
        }
        return null;
    }

    /** 带签名的网关响应 JSON：{ "error_code":1, "response_data":{ "uni_code":1, "uni_data":{"data":"..."} } } */
    private static PublicKeyResult parseSignedResponse(NetworkConfigBuilder config, HttpResponse2 engineHttp) throws NetworkError {
        // Returns null, meaning not a signed envelope, for empty or non-JSON bodies and for
        // objects lacking error_code or response_data. Once both fields are present, every failure
        // throws, so a broken envelope never falls back to plain PEM.
        byte[] body = engineHttp.body;
        if (body == null || body.length == 0) {
            return null;
        }
        String raw = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement root;
        try {
            root = JsonParser.parseString(raw);
        } catch (Exception e) {
            return null;
        }
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        JsonObject rootObj = root.getAsJsonObject();
        if (!rootObj.has("error_code") || !rootObj.has("response_data")) {
            return null;
        }
        int securityCode = rootObj.get("error_code").getAsInt();
        // error_code must be exactly 1; any other value, e.g. 0, raises gatewayError with that
        // code.
        if (securityCode != 1) {
            throw NetworkError.gatewayError(securityCode,
                    "public_key forward error_code=" + securityCode, "");
        }
        JsonElement responseDataEl = rootObj.get("response_data");
        // response_data may be an object or a string holding JSON object text; anything else
        // counts as missing.
        JsonObject responseData = extractJsonObject(responseDataEl);
        if (responseData == null) {
            throw NetworkError.publicKeyNotReady("response_data missing or invalid", null);
        }
        // uni_code is optional, but when present it must be 1; uni_msg is added to the error if
        // given.
        if (responseData.has("uni_code")) {
            int uni = responseData.get("uni_code").getAsInt();
            if (uni != 1) {
                String uniMsg = responseData.has("uni_msg") ? responseData.get("uni_msg").getAsString() : "";
                throw NetworkError.businessError(uni, "public_key uni_code=" + uni + " " + uniMsg, "");
            }
        }
        if (!responseData.has("uni_data")) {
            throw NetworkError.publicKeyNotReady("response_data.uni_data missing", null);
        }
        JsonObject uni = responseData.get("uni_data").getAsJsonObject();
        if (uni == null) {
            throw NetworkError.publicKeyNotReady("uni_data is empty", null);
        }
        // This string is the exact text covered by the signature. It is verified in the form
        // received and only then parsed, because re-serialising the JSON could change its bytes.
        String signatureData = uni.get("data").getAsString();
        if (TextUtils.isEmpty(signatureData)) {
            throw NetworkError.publicKeyNotReady("signature_data is empty", null);
        }
        String xSignature = findHeaderIgnoreCase(engineHttp.headers, "x-signature");
        if (TextUtils.isEmpty(xSignature)) {
            throw NetworkError.publicKeyNotReady("Missing response header x-signature", null);
        }
        // config.pathPrefix supplies the PEM of the key that checks x-signature; an envelope
        // cannot be accepted without it.
        String rootPem = config.pathPrefix;
        if (TextUtils.isEmpty(rootPem)) {
            throw NetworkError.publicKeyNotReady("publicKeySignatureRootPem required to verify x-signature", null);
        }
        verifyResponseSignature(rootPem, signatureData, xSignature);

        // 验签后直接解析 signature_data JSON，不解密
        JsonObject pkObj;
        try {
            pkObj = JsonParser.parseString(signatureData).getAsJsonObject();
        } catch (Exception e) {
            throw NetworkError.decodingFailed(e);
        }
        if (!pkObj.has("public_key")) {
            throw NetworkError.publicKeyNotReady("uni_data JSON missing public_key", null);
        }
        String pub = pkObj.get("public_key").getAsString();
        String gatewayVersion = null;
        // A JSON null version is treated as absent, leaving gatewayVersion null.
        if (pkObj.has("version") && !pkObj.get("version").isJsonNull()) {
            gatewayVersion = pkObj.get("version").getAsString();
        }
        PublicKeyResult result = new PublicKeyResult();
        result.publicKey = pub;
        result.version = gatewayVersion;
        return result;
    }

    /**
     * Accepts an object as is, or a string whose text parses as a JSON object. Other strings and
     * all other elements yield null.
     */
    private static JsonObject extractJsonObject(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonObject()) {
            return el.getAsJsonObject();
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString();
            try {
                return JsonParser.parseString(s).getAsJsonObject();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only 200 to 299 pass, so 204 succeeds and 302 fails; the error carries the body truncated at
     * 16384.
     */
    private static void checkHttpStatus(HttpResponse2 engineHttp) throws NetworkError {
        int code = engineHttp.statusCode;
        if (code < 200 || code > 299) {
            throw NetworkError.httpError(code, "Fetch RSA public key failed",
                    NetworkLogger.truncateBody(engineHttp.body, 16384));
        }
    }

    /**
     * Decodes the signature, builds the checking key from the PEM, then verifies SHA256withRSA
     * over the UTF-8 bytes of the data string. Each stage maps to its own publicKeyNotReady
     * message, and a false result fails just like an exception.
     */
    private static void verifyResponseSignature(String verifyKeyPemB64, String signatureDataRaw, String xSignatureUrlsafeB64NoPad)
            throws NetworkError {
        byte[] dataBytes = signatureDataRaw.getBytes(StandardCharsets.UTF_8);
        byte[] sigBytes;
        try {
            sigBytes = CryptoHelper.getInstance().decodeBase64Url(xSignatureUrlsafeB64NoPad);
        } catch (CryptoException e) {
            throw NetworkError.publicKeyNotReady("x-signature Base64URL decode failed", e);
        }
        PublicKey verifyKey;
        try {
            byte[] pubBytes = CryptoHelper.getInstance().parsePemKey(verifyKeyPemB64.trim());
            verifyKey = CryptoHelper.getInstance().parsePublicKey(pubBytes);
        } catch (CryptoException e) {
            throw NetworkError.publicKeyNotReady("Invalid publicKeySignatureRootPem", e);
        }
        try {
            boolean ok = CryptoHelper.getInstance().verifySignature(verifyKey, dataBytes, sigBytes);
            if (!ok) {
                throw NetworkError.publicKeyNotReady("x-signature RS256 verification failed", null);
            }
        } catch (CryptoException e) {
            throw NetworkError.publicKeyNotReady("x-signature RS256 verification failed", e);
        }
    }

}
