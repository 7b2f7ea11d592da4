/*
 * Holds the version name, version code, download URL and MD5 of an available update, read from
 * server JSON by fromString and written back out by toJsonString. The constructors and every
 * setter turn a null string into "", so the string getters never return null.
 */
package com.caltanix.sdk.appupdate;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CGAppUpdateInfo implements Proguard {

    private String versionName;
    private long versionCode;
    private String downloadUrl;
    private String md5;

    public CGAppUpdateInfo(String versionName, long versionCode, String url) {
        this(versionName, versionCode, url, "");
    }

    public CGAppUpdateInfo(String versionName, long versionCode, String url, String md5) {
        this.versionName = versionName == null ? "" : versionName;
        this.versionCode = versionCode;
        this.downloadUrl = url == null ? "" : url;
        this.md5 = md5 == null ? "" : md5;
    }

    /**
     * Returns null for null or empty text, for JSON that is not an object, and for any exception
     * thrown while the fields are read.
     */
    public static CGAppUpdateInfo fromString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
            // Unwraps a nested "data" object when there is one, so both {"data":{...}} and a bare
            // object are accepted.
            if (obj.has("data") && obj.get("data").isJsonObject()) {
                obj = obj.getAsJsonObject("data");
            }
            CGAppUpdateInfo info = new CGAppUpdateInfo(
                stringValue(obj, "versionName"),
                longValue(obj, "versionCode"),
                stringValue(obj, "downloadUrl"),
                stringValue(obj, "md5")
            );
            // The URL falls back from "downloadUrl" to "download_url" and then to "url". For
            // {"url":"u"} the first two keys read as "", so the result holds "u".
            if (TextUtils.isEmpty(info.getDownloadUrl())) {
                info.setDownloadUrl(stringValue(obj, "download_url"));
            }
            if (TextUtils.isEmpty(info.getDownloadUrl())) {
                info.setDownloadUrl(stringValue(obj, "url"));
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static long longValue(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        if (value == null || value.isJsonNull()) {
            return 0L;
        }
        // Gson also parses a numeric string, so "12" gives 12, while "abc" gives 0. Any other
        // exception reaches the catch in fromString, which then returns null.
        try {
            return value.getAsLong();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String stringValue(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        // Numbers and booleans come back as their text. An object value throws, which makes
        // fromString return null.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Builds a new instance from the same values; later setter calls on either object leave the
     * other unchanged.
     */
    public CGAppUpdateInfo copy() {
        return new CGAppUpdateInfo(versionName, versionCode, downloadUrl, md5);
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5 == null ? "" : md5;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName == null ? "" : versionName;
    }

    public String getUrl() {
        return downloadUrl;
    }

    public void setUrl(String url) {
        setDownloadUrl(url);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
    }

    public String toJsonString() {
        // Gson writes the four declared fields under their field names. These names match the
        // first keys fromString reads, so the output parses back to the same values.
        return new Gson().toJson(this);
    }
}
