/*
 * The file is read through the digest in 32 KB chunks, so memory use stays the same whatever the
 * file's size. Each of the 16 digest bytes becomes two hex digits.
 */
package com.caltanix.sdk.utils.external.network;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * MD5 of a file, as lower-case hex (32 digits); "" for a missing file or a read error.
 */
public final class MD5Utils {

    private MD5Utils() {
    }

    public static String getFileMD5(File file) {
        // Directories and missing paths are not regular files, so they get the empty result
        // without being opened.
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder(32);
            for (byte value : digest.digest()) {
                // Masking with 0xff turns a byte of -1 into 255, printed as ff rather than a
                // sign-extended value.
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
