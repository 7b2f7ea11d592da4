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
 * notices (one "new sign-in" notice per code check not yet read). Every request is signed with the
 * game key ({@code Authorization: FP <game id>:<HMAC-SHA256 of the sorted fields>}).
 */
public class CgidServer {
    private final BackendStandIn backend;
    private final Map<String, Integer> unreadNotices = new LinkedHashMap<>();

    public CgidServer(BackendStandIn backend) {
        this.backend = backend;
        backend.route("/cgid/api/check/code", request -> checkCode(request));
        backend.route("/cgid/api/account/unread_message", request -> unreadMessage(request));
    }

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
