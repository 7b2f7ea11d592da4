package com.caltanix.sdk.appupdate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Names of an update's files: "cg_update_&lt;versionCode&gt;_&lt;url hash&gt;", the same for the same
 * version and URL, so a partly downloaded file is found again and resumed.
 */
final class UpdateFileNames {

    private UpdateFileNames() {
    }

    static String buildBaseName(long versionCode, String downloadUrl) {
        return "cg_update_" + versionCode + "_" + hash(downloadUrl == null ? "" : downloadUrl);
    }

    /** The first 16 hex digits of the URL's SHA-256. */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                builder.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
