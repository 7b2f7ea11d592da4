package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Stand-in routes of the backend for the SDK's web apps (WebResourceFacade):
 * <ul>
 * <li>POST /web/version_info: the newest version of the web app the request names
 * (web_app_name), one patch above the sdk_web_version it sent, with the zip's URL; signed as
 * /api/location/ is (status 0 "invalid signature" otherwise).</li>
 * <li>GET /web/resource.zip?app=NAME&amp;version=V: the web app's zip (dist/config.json,
 * dist/index.html naming that version). The stand-in answers text, so the zip is built with every
 * byte below 0x80 (the index page is padded until its CRC and the offsets are).</li>
 * </ul>
 */
public class WebResourceRoutes {

    public static final String INFO_PATH = "/web/version_info";
    public static final String ZIP_PATH = "/web/resource.zip";

    public static void register(BackendStandIn backend) {
        backend.route(INFO_PATH, request -> info(backend, BackendStandIn.form(request.body), request.headers.get("authorization")));
        backend.route(ZIP_PATH, request -> new BackendStandIn.Answer(200,
                new String(zip(request.query.get("app"), request.query.get("version")), StandardCharsets.ISO_8859_1)));
    }

    private static BackendStandIn.Answer info(BackendStandIn backend, Map<String, String> params, String authorization) throws Exception {
        String gameId = params.get("game_id");
        String key = backend.gameKey(gameId);
        if (key == null || authorization == null || !authorization.equals("FP " + gameId + ":" + UtilsRoutes.hmac(params, key))) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("msg", "invalid signature").toString());
        }
        String app = params.get("web_app_name");
        String sent = params.get("sdk_web_version");
        if (app == null || sent == null || !sent.matches("\\d+\\.\\d+\\.\\d+")) {
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("msg", "no web_app_name or sdk_web_version x.y.z sent").toString());
        }
        int dot = sent.lastIndexOf('.');
        String newest = sent.substring(0, dot + 1) + (Integer.parseInt(sent.substring(dot + 1)) + 1);
        JSONObject data = new JSONObject()
                .put("web_app_name", app)
                .put("sdk_web_version", newest)
                .put("web_cdn_url", backend.baseUrl() + ZIP_PATH + "?app=" + app + "&version=" + newest);
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("msg", "ok").put("data", data).toString());
    }

    /** The web app's zip, every byte below 0x80. */
    static byte[] zip(String app, String version) throws Exception {
        String config = padded(new JSONObject().put("web_app_name", app).put("sdk_version", version) + "\n", 0);
        for (int extra = 0; extra < 10000; extra++) {
            String index = padded("<!DOCTYPE html>\n<html><head><title>" + app + " " + version + "</title></head><body>" + app + " "
                    + version + " (downloaded)</body></html>\n", extra);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (String[] entry : new String[][]{{"dist/config.json", config}, {"dist/index.html", index}}) {
                    byte[] content = entry[1].getBytes(StandardCharsets.US_ASCII);
                    ZipEntry zipEntry = new ZipEntry(entry[0]);
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(content.length);
                    zipEntry.setCompressedSize(content.length);
                    zipEntry.setCrc(crc(content));
                    zipEntry.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
                    zip.putNextEntry(zipEntry);
                    zip.write(content);
                    zip.closeEntry();
                }
            }
            byte[] bytes = out.toByteArray();
            if (belowHalf(bytes)) {
                return bytes;
            }
        }
        throw new IllegalStateException("no zip of bytes below 0x80");
    }

    /** text with at least `at least` trailing blanks, as many as make its CRC's bytes all below 0x80. */
    private static String padded(String text, int atLeast) {
        for (int blanks = atLeast; ; blanks++) {
            String candidate = text + " ".repeat(blanks);
            long crc = crc(candidate.getBytes(StandardCharsets.US_ASCII));
            if ((crc & 0x80808080L) == 0) {
                return candidate;
            }
        }
    }

    private static long crc(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return crc.getValue();
    }

    private static boolean belowHalf(byte[] bytes) {
        for (byte b : bytes) {
            if (b < 0) {
                return false;
            }
        }
        return true;
    }
}
