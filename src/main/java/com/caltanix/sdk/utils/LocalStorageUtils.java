package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The SDK's key-value store: one SharedPreferences file. A null context (for example no activity
 * yet) falls back to the active context.
 */
public class LocalStorageUtils implements Proguard {

    public static final String PREFERENCES_NAME = "cgsdk_local_storage";
    public static final String KEY_PRIVACY_AGREEMENT_STATUS = "privacy_agreement_status";
    public static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    private static SharedPreferences preferences(Context context) {
        Context target = context != null ? context : ContextConstantUtils.getActiveContext();
        return target.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, Integer value) {
        save(context, key, value.intValue());
    }

    public static void save(Context context, String key, Boolean value) {
        save(context, key, value.booleanValue());
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static int retrieveInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static long retrieveLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static boolean retrieveBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * Stores a serializable object as base64 of its serialized form.
     */
    public static void writeObject(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            save(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is stored under the key or it cannot be read back.
     */
    public static Object readObject(Context context, String key) {
        String stored = retrieve(context, key, null);
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The time of the first launch that asked for it, kept from then on.
     */
    public static long getFirstLaunchTs(Context context) {
        long firstLaunch = retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0L);
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis();
            save(context, KEY_FIRST_LAUNCH_TS, firstLaunch);
        }
        return firstLaunch;
    }

    public static boolean getPrivacyAgreementStatus(Context context) {
        return retrieveBoolean(context, KEY_PRIVACY_AGREEMENT_STATUS, false);
    }

    public static void setPrivacyAgreementStatus(Context context, boolean status) {
        save(context, KEY_PRIVACY_AGREEMENT_STATUS, status);
    }
}
