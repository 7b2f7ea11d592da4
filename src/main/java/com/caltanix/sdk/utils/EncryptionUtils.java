/*
 * Static helpers for Base64, MD5, AES and request signatures. The AES pair shares one key
 * derivation: md5_32 hexes the key text and its middle 16 characters become a 128-bit key, so
 * bytes from encryptAES decrypt with decryptAES given the same sKey. Both signature builders start
 * from parseQueryString and sort keys with a TreeSet. makeRequestConfigSignature hashes the values
 * with MD5, while makeSignatureV3 HMACs key=value pairs with the game key; each prefixes the game
 * id.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    private static final String TAG = "EncryptionUtils";

    public static byte[] base64Decode(String value) {
        // NO_WRAP reads and writes Base64 as one line without line breaks.
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * aes/ecb/pkcs7 decryption; the 16-byte key is taken from the MD5 hex of sKey
     */
    public static byte[] decryptAES(byte[] data, String sKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // The 32-character MD5 hex is cut to characters 8 through 23, giving 16 ASCII bytes, which
        // is a valid AES-128 key length.
        String keyStr = md5_32(sKey).substring(8, 24);
        byte[] bytes = keyStr.getBytes("utf-8");
        SecretKeySpec keySpec = new SecretKeySpec(bytes, "AES");
        // "algorithm/mode/padding"
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] decryptByte = cipher.doFinal(data);
        return decryptByte;
    }

    /**
     * aes/ecb/pkcs7 encryption; the 16-byte key is taken from the MD5 hex of sKey
     */
    public static byte[] encryptAES(String data, String sKey) throws Exception {
        String key = md5_32(sKey).substring(8, 24);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        // aes/ecb type
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Plain text is encoded as UTF-8 before encryption, so decrypted bytes need UTF-8 decoding
        // to get the string back.
        byte[] encryptByte = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return encryptByte;
    }

    public static String makeRequestConfigSignature(String param) {
        // Null or empty input yields null instead of a signature.
        if (TextUtils.isEmpty(param)) return null;
        Map<String, String> parameters = parseQueryString(param);
        StringBuilder joiner = new StringBuilder();
        // Only the values enter the hash, in key order: "b=2&a=1" becomes "1#2#" followed by the
        // game key, and its MD5 follows "FP <gameId>:".
        Set<String> set = new TreeSet<>(parameters.keySet());
        for (String key : set) {
            joiner.append(parameters.get(key));
            joiner.append("#");
        }
        joiner.append(ContextConstantUtils.getGameKey());
        String rawSignature = DeviceUtils.md5(joiner.toString());
        return "FP " + ContextConstantUtils.getGameId() + ":" + rawSignature;
    }

    public static String makeSignature(String param) throws NoSuchAlgorithmException, InvalidKeyException {
        // Null or empty input returns null; otherwise the parsed pairs go to makeSignatureV3.
        if (TextUtils.isEmpty(param)) return null;
        Map<String, String> parameters = parseQueryString(param);
        return makeSignatureV3(parameters);
    }

    public static String makeSignature(String gameKey, String gameId, String queryArguments) {
        return DeviceUtils.makeSignature(gameKey, gameId, queryArguments);
    }

    /**
     * Joins the parameters sorted by key as key=value pairs with '&' and signs them with HMAC-SHA256 using the game key
     */
    public static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder joiner = new StringBuilder();
        Set<String> set = new TreeSet<>(parameters.keySet());
        try {
            for (String key : set) {
                // A separator goes before each pair except the first: {b=2, a=1} joins as
                // "a=1&b=2".
                if (joiner.length() > 0) {
                    joiner.append("&");
                }
                joiner.append(key);
                joiner.append("=");
                joiner.append(parameters.get(key));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "makeSignature:" + joiner.toString());

            String signature = DeviceUtils.encryptHmacSha256(joiner.toString(), ContextConstantUtils.getGameKey());
            return String.format(Locale.getDefault(), "%s%s:%s", "FP ", ContextConstantUtils.getGameId(), signature);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Lowercase hex MD5 digest of arg
     */
    public static String md5_32(String arg) throws NoSuchAlgorithmException {
        //obtain a messagedigest object
        MessageDigest md = MessageDigest.getInstance("MD5");
        //use md5 digest method，return byte[] result
        md.update(arg.getBytes());
        byte b[] = md.digest();
        int i;
        StringBuffer buf = new StringBuffer("");
        String md5str = "";
        for (int offset = 0; offset < b.length; offset++) {
            i = b[offset];
            // Java bytes are signed, so negative values are shifted into 0 to 255; e.g. -1 becomes
            // 255, giving "ff".
            if (i < 0) i += 256;
            // Values below 16 get a leading zero, so each byte yields two hex characters and the
            // result is always 32 long; e.g. 10 gives "0a".
            if (i < 16) buf.append("0");
            buf.append(Integer.toHexString(i));
        }
        md5str = buf.toString();
        return md5str;
    }

    /**
     * Splits a query string into key/value pairs; pieces without exactly one '=' are skipped
     */
    public static Map<String, String> parseQueryString(String arg) {
        Map<String, String> parameters = new HashMap<>();
        String[] data = arg.split("&");
        for (String kv : data) {
            // split drops trailing empty strings, so "a=" yields one piece and is skipped like
            // "a", as is "c=2=3". A key that appears twice keeps its last value.
            String[] kvs = kv.split("=");
            if (kvs.length != 2) continue;
            parameters.put(kvs[0], kvs[1]);
        }
        return parameters;
    }
}
