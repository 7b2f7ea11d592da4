package backend;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in routes of the backend for the app update (CGSdkMediaCNWrapper):
 * <ul>
 * <li>POST /app/update_info: the newest version of the game, one above the version_code the app
 * sent, signed as /api/location/ is (status 0 "invalid signature" otherwise). Its downloadUrl
 * is /app/update.apk and its md5 is that file's.</li>
 * <li>GET /app/update.apk: the update's file: the game's package in the next version, packaged by
 * the build from stubs/backend/update/AndroidManifest.xml and signed here (APK signature schemes v2
 * and v3) with the release key that the build made ({@link #RELEASE_KEYSTORE}); GameHost gives the
 * installed game the same key. The answer comes after {@link #APK_DELAY_MS}, so a download can be
 * paused while it waits.</li>
 * </ul>
 */
public class AppUpdateRoutes {

    public static final String INFO_PATH = "/app/update_info";
    public static final String APK_PATH = "/app/update.apk";
    public static final long APK_DELAY_MS = 1500;

    /** The release key (made by the build's keytool) and the unsigned update (made by its aapt). */
    public static final String RELEASE_KEYSTORE = "target/release.p12";
    static final String UNSIGNED_APK = "target/update-unsigned.apk";
    private static final char[] PASSWORD = "idlecourier".toCharArray();

    public static void register(BackendStandIn backend) {
        byte[] apk;
        try {
            apk = signedUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign " + UNSIGNED_APK + " (run the build first)", e);
        }
        backend.route(INFO_PATH, request -> info(backend, BackendStandIn.form(request.body), request.headers.get("authorization"), apk));
        backend.route(APK_PATH, request -> {
            Thread.sleep(APK_DELAY_MS);
            return new BackendStandIn.Answer(200, "<update.apk, " + apk.length + " bytes>", apk);
        });
    }

    private static KeyStore releaseKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(RELEASE_KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** The certificate of the release key: what a device reports as the installed game's signature. */
    public static X509Certificate releaseCertificate() throws Exception {
        return (X509Certificate) releaseKeyStore().getCertificate("release");
    }

    private static byte[] signedUpdate() throws Exception {
        KeyStore store = releaseKeyStore();
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("release",
                (PrivateKey) store.getKey("release", PASSWORD),
                Collections.singletonList((X509Certificate) store.getCertificate("release"))).build();
        File signed = File.createTempFile("update", ".apk");
        try {
            new ApkSigner.Builder(Collections.singletonList(signer))
                    .setInputApk(new File(UNSIGNED_APK))
                    .setOutputApk(signed)
                    .build()
                    .sign();
            return Files.readAllBytes(signed.toPath());
        } finally {
            signed.delete();
        }
    }

    private static BackendStandIn.Answer info(BackendStandIn backend, Map<String, String> params, String authorization, byte[] apk) throws Exception {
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
                .put("md5", md5(apk));
        return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
