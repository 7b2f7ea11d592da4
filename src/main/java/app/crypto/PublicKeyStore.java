/*
 * Holds the RSA public key as PEM text in private SharedPreferences, along with a gateway protocol
 * version. An in-memory override PEM wins over the stored one. getPublicKey parses whichever
 * applies once and caches the key until either PEM setter clears it. init must first run with a
 * Context; until then reads return nothing and writes are dropped.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caltanix.sdk.network.crypto.CryptoException;

import java.nio.charset.Charset;
import java.security.PublicKey;

public final class PublicKeyStore {
    private static final PublicKeyStore instance = new PublicKeyStore();
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Guards overridePem and cachedKey; both setters clear the cache under it, so the next
     * getPublicKey rebuilds the key from the new PEM.
     */
    private final Object lock = new Object();

    private volatile PublicKey cachedKey;
    private volatile SharedPreferences prefs;
    /**
     * Empty means no override; setOverridePem maps null to empty.
     */
    private String overridePem = "";

    private PublicKeyStore() {
    }

    public static PublicKeyStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            prefs = context.getApplicationContext().getSharedPreferences("cgs_http_client", Context.MODE_PRIVATE);
        }
    }

    public void setStoredPem(String pem) {
        synchronized (lock) {
            writeStoredPem(pem);
            cachedKey = null;
        }
    }

    public void setProtocolVersion(String version) {
        if (prefs == null) {
            return;
        }
        if (version == null || version.isEmpty()) {
            prefs.edit().remove("rsa_gateway_protocol_version").apply();
        } else {
            prefs.edit().putString("rsa_gateway_protocol_version", version).apply();
        }
    }

    public void setOverridePem(String pem) {
        synchronized (lock) {
            overridePem = pem == null ? "" : pem;
            cachedKey = null;
        }
    }

    public String getProtocolVersionOrDefault(String def) {
        if (prefs == null) {
            return def == null ? "" : def;
        }
        String v = prefs.getString("rsa_gateway_protocol_version", null);
        if (TextUtils.isEmpty(v)) {
            return def == null ? "" : def;
        }
        return v;
    }

    /**
     * Double-checked: the volatile read skips locking once a key is cached, and the second check
     * under the lock stops two threads parsing at once. An empty override falls back to the stored
     * PEM. If both are empty, CryptoException is thrown, and parse errors propagate without
     * caching anything.
     */
    public PublicKey getPublicKey() throws CryptoException {
        PublicKey existing = cachedKey;
        if (existing != null) {
            return existing;
        }
        synchronized (lock) {
            if (cachedKey != null) {
                return cachedKey;
            }
            String pem = overridePem;
            if (TextUtils.isEmpty(pem)) {
                pem = readStoredPem();
            }
            if (TextUtils.isEmpty(pem)) {
                throw new CryptoException("Invalid RSA public key");
            }
            byte[] keyBytes = CryptoHelper.getInstance().parsePemKey(pem);
            cachedKey = CryptoHelper.getInstance().parsePublicKey(keyBytes);
            return cachedKey;
        }
    }

    /**
     * Checks only that some PEM text exists, not that it parses, so getPublicKey can still fail
     * after this returns true.
     */
    public boolean hasPublicKey() {
        synchronized (lock) {
            if (!TextUtils.isEmpty(overridePem)) {
                return true;
            }
        }
        return !TextUtils.isEmpty(readStoredPem());
    }

    private String readStoredPem() {
        if (prefs == null) {
            return null;
        }
        return prefs.getString("rsa_public_key_pem", null);
    }

    private void writeStoredPem(String pem) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putString("rsa_public_key_pem", pem).apply();
    }

}
