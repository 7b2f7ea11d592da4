package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the publisher's CGID server (the account module's {@code cgid_sever_url}, here
 * {@code /cgid}): {@code /api/check/code} turns the cg_code that the passport hands out with a
 * CGID login into the CGID's info; {@code /api/account/unread_message} counts the CGID's unread
 * notices (one "new sign-in" notice per code check not yet read); {@code /index.html} is the CGID
 * web UI's page. Every API request is signed with the game key ({@code Authorization: FP <game id>:<HMAC-SHA256 of the sorted fields>}).
 */
public class CgidServer {
    private final BackendStandIn backend;
    private final Map<String, Integer> unreadNotices = new LinkedHashMap<>();

    public CgidServer(BackendStandIn backend) {
        this.backend = backend;
        backend.route("/cgid/api/check/code", request -> checkCode(request));
        backend.route("/cgid/api/account/unread_message", request -> unreadMessage(request));
        backend.route("/cgid/index.html", request -> new BackendStandIn.Answer(200, PAGE));
    }

    /**
     * The CGID web UI's page (the account module's cgid_resource_url): it asks the SDK through the
     * web view bridge for the CGID info and shows it; its button asks the SDK to close the UI.
     */
    static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>CGID</title></head>\n"
            + "<body style=\"background:#1d2a44;color:#ffffff;font-family:sans-serif\">\n"
            + "<h2>CGID</h2><p id=\"info\">not signed in</p>\n"
            + "<button onclick=\"closeUi()\">Close</button>\n"
            + "<script>\n"
            + "function closeUi() { WebViewJavascriptBridge.callHandler('cgid_UIClose', {close_type: 1}, function () {}); }\n"
            + "document.addEventListener('WebViewJavascriptBridgeReady', function () {\n"
            + "  WebViewJavascriptBridge.callHandler('cgid_inquireInfo', '', function (answer) {\n"
            + "    var info = JSON.parse(answer).result;\n"
            + "    if (info) { document.getElementById('info').textContent = info.cg_name + ' (' + info.cgid + ')'; }\n"
            + "  });\n"
            + "});\n"
            + "</script></body></html>\n";

    /** The code the passport gives out with a session of an account that has this CGID. */
    public static String codeFor(String cgid) throws Exception {
        return BackendStandIn.md5("cg_code:" + cgid).substring(0, 16);
    }

    private synchronized BackendStandIn.Answer checkCode(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(1001, "invalid signature");
        }
        String cgid = p.get("cg_social_id");
        if (cgid == null || cgid.isEmpty() || !codeFor(cgid).equals(p.get("cg_code"))) {
            return error(1002, "invalid cg_code");
        }
        unreadNotices.merge(cgid, 1, Integer::sum);
        System.out.println("[backend] cgid check code " + cgid);
        JSONObject info = new JSONObject()
                .put("cgid", cgid)
                .put("cg_name", "courier_" + cgid)
                .put("avatar_id", String.valueOf(Math.abs(cgid.hashCode()) % 12))
                .put("background_id", "1")
                .put("is_vip", false)
                .put("email", cgid + "@cgid.example");
        return ok(new JSONObject().put("cgid_info", info));
    }

    private synchronized BackendStandIn.Answer unreadMessage(BackendStandIn.Received request) throws Exception {
        Map<String, String> p = BackendStandIn.form(request.body);
        if (!signed(p, request.headers.get("authorization"))) {
            return error(1001, "invalid signature");
        }
        String cgid = p.get("cgid");
        int notices = unreadNotices.getOrDefault(cgid, 0);
        System.out.println("[backend] cgid unread " + cgid + ": " + notices);
        return ok(new JSONObject().put("notice_unread_count", notices).put("vipchat_unread_count", 0));
    }

    private boolean signed(Map<String, String> params, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("FP ") || authorization.indexOf(':') < 0) {
            return false;
        }
        String gameId = authorization.substring(3, authorization.indexOf(':'));
        String key = backend.gameKey(gameId);
        if (key == null) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(name).append('=').append(params.get(name));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return authorization.equals("FP " + gameId + ":" + hex);
    }

    private static BackendStandIn.Answer ok(JSONObject data) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private static BackendStandIn.Answer error(int code, String message) throws Exception {
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("code", code).put("msg", message).toString());
    }
}
