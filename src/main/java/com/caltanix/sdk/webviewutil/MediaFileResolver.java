package com.caltanix.sdk.webviewutil;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import fileinfo.SelectedFileInfo;

/** Helpers of the web view bridge: the files the page picks and the parameters it sends. */
public class MediaFileResolver {
    /** The version of the bridge protocol (assets/WebViewJavascriptBridge.js) this SDK speaks. */
    private static final String BRIDGE_VERSION = "1.0.0";

    public static String getBridgeVersion() {
        return BRIDGE_VERSION;
    }

    /** Name, size and MIME type of a picked file (a content Uri, or a file Uri). */
    public static SelectedFileInfo getFileInfo(Activity activity, Uri uri) {
        SelectedFileInfo info = new SelectedFileInfo();
        info.type = activity.getContentResolver().getType(uri);
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            info.name = file.getName();
            info.size = file.length();
            return info;
        }
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                info.name = name >= 0 ? cursor.getString(name) : null;
                info.size = size >= 0 ? cursor.getLong(size) : 0;
            }
        }
        if (info.name == null) {
            info.name = uri.getLastPathSegment();
        }
        return info;
    }

    /** The page's parameters as a request sends them: a missing value is sent empty. */
    public static Map<String, String> resolveParameters(Map<String, String> parameters) {
        Map<String, String> resolved = new HashMap<>();
        if (parameters == null) {
            return resolved;
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            resolved.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return resolved;
    }

    /** A JSON object of the page as string pairs: a string or number as it reads, JSON otherwise. */
    public static Map<String, String> toMap(JsonObject object) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
