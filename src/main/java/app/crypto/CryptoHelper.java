/*
 * Stateless crypto helpers shared through one instance: AES in ECB mode with PKCS5 padding and
 * Base64 text, RSA key parsing from PEM or X.509 bytes, RSA-OAEP encryption, SHA256withRSA
 * verification and unpadded Base64URL decoding. A PEM goes through parsePemKey, then
 * parsePublicKey, to give the key that rsaEncrypt or verifySignature takes. Failures in the
 * underlying cipher, key or Base64 calls come back as CryptoException with the cause attached.
 */
package app.crypto;

import android.util.Base64;

import com.caltanix.sdk.network.crypto.CryptoException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {
    /**
     * Created eagerly; the class has no other fields, so the shared instance carries no per-call
     * state.
     */
    private static final CryptoHelper instance = new CryptoHelper();

    private CryptoHelper() {
    }

    public static CryptoHelper getInstance() {
        return instance;
    }

    /**
     * The text must be Base64 without line wrapping, and the key must be 16, 24 or 32 bytes. A
     * wrong key or altered ciphertext usually fails the PKCS5 padding check, which is rethrown as
     * CryptoException.
     */
    public byte[] aesDecrypt(String encryptedBase64, byte[] key) throws CryptoException {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decoded = Base64.decode(encryptedBase64, Base64.NO_WRAP);
            return cipher.doFinal(decoded);
        } catch (Exception e) {
            throw new CryptoException("AES decrypt failed", e);
        }
    }

    /**
     * PKCS5 always adds 1 to 16 bytes, so 20 input bytes give 32 bytes of ciphertext, which is 44
     * Base64 characters with no line breaks.
     */
    public String aesEncrypt(byte[] data, byte[] key) throws CryptoException {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("AES encrypt failed", e);
        }
    }

    /**
     * x-signature：Base64URL，可无填充，解码前补齐 "="。
     */
    public byte[] decodeBase64Url(String base64UrlSafeNoPadSignature) throws CryptoException {
        if (base64UrlSafeNoPadSignature == null) {
            throw new CryptoException("signature is null");
        }
        // Restores stripped padding: a length of 22 gives pad 2, so two '=' are appended to reach
        // 24; a length of 23 gets one; a multiple of 4 is left unchanged.
        String s = base64UrlSafeNoPadSignature.trim();
        int pad = s.length() % 4;
        if (pad != 0) {
            StringBuilder sb = new StringBuilder(s);
            sb.append("====".substring(0, 4 - pad));
            s = sb.toString();
        }
        try {
            return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Invalid Base64URL signature", e);
        }
    }

    /**
     * 每次调用生成随机 AES-128 密钥（16 字节）。
     */
    public byte[] generateAesKey() throws CryptoException {
        try {
            javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance("AES");
            kg.init(128);
            // Returns the raw encoded bytes rather than a SecretKey, matching the byte[] key
            // parameter of aesEncrypt and aesDecrypt.
            return kg.generateKey().getEncoded();
        } catch (Exception e) {
            throw new CryptoException("Generate AES key failed", e);
        }
    }

    public PublicKey parsePublicKey(byte[] publicKeyBytes) throws CryptoException {
        try {
            // Expects DER SubjectPublicKeyInfo bytes such as parsePemKey returns; the key is
            // always read as RSA.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw new CryptoException("Parse public key failed", e);
        }
    }

    public byte[] parsePemKey(String pem) throws CryptoException {
        try {
            // Only PUBLIC KEY markers are removed, and all whitespace, including line breaks
            // inside the body, is dropped. A null pem raises NullPointerException, which the catch
            // turns into CryptoException.
            String cleanPem = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            return Base64.decode(cleanPem, Base64.DEFAULT);
        } catch (Exception e) {
            throw new CryptoException("PEM parse failed", e);
        }
    }

    public String rsaEncrypt(byte[] input, PublicKey publicKey) throws CryptoException {
        try {
            // OAEP with SHA-1 limits the plaintext to the modulus size minus 42 bytes, e.g. 214
            // bytes for a 2048-bit key; longer input fails as CryptoException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(input);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("RSA encrypt failed", e);
        }
    }

    /** SHA256withRSA 验签；任一参数为 null 时返回 false */
    public boolean verifySignature(PublicKey publicKey, byte[] data, byte[] signature) throws CryptoException {
        // Null arguments yield false, but a malformed key or signature throws, so callers must
        // handle both outcomes.
        if (publicKey == null || data == null || signature == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signature);
        } catch (Exception e) {
            throw new CryptoException("RSA signature verify failed", e);
        }
    }
}
