package backend;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in routes of the backend for the app update (CGSdkMediaCNWrapper):
 * <ul>
 * <li>POST /app/update_info: the newest version of the game, one above the version_code the app
 * sent, signed as /api/location/ is (status 0 "invalid signature" otherwise). Its downloadUrl
 * is /app/update.apk and its md5 is that file's.</li>
 * <li>GET /app/update.apk: the update's file. The stand-in answers text only, so the file is not a
 * package archive; the SDK's check refuses it, as it would refuse any file that is not this app
 * signed with the installed app's key. The answer comes after {@link #APK_DELAY_MS}, so a download
 * can be paused while it waits.</li>
 * </ul>
 */
public class AppUpdateRoutes {

    public static final String INFO_PATH = "/app/update_info";
    public static final String APK_PATH = "/app/update.apk";
    public static final long APK_DELAY_MS = 1500;

    /** The served file: a short text. */
    static final String APK_BODY = "Idle Courier update package\n";

    public static void register(BackendStandIn backend) {
        backend.route(INFO_PATH, request -> info(backend, BackendStandIn.form(request.body), request.headers.get("authorization")));
        backend.route(APK_PATH, request -> {
            Thread.sleep(APK_DELAY_MS);
            return new BackendStandIn.Answer(200, APK_BODY);
        });
    }

    private static BackendStandIn.Answer info(BackendStandIn backend, Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        if (key == null || authorization == null || !authorization.equals("FP " + gameId + ":" + UtilsRoutes.hmac(params, key))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("msg", "invalid signature").toString());
        }
        long versionCode;
        try {
            versionCode = Long.parseLong(params.get("version_code")) + 1;
        } catch (NumberFormatException e) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("msg", "no version_code sent").toString());
        }
        JSONObject data = new JSONObject()
                .put("versionName", "1.0." + versionCode)
                .put("versionCode", versionCode)
                .put("downloadUrl", backend.baseUrl() + APK_PATH)
                .put("md5", BackendStandIn.md5(APK_BODY));
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }
}
