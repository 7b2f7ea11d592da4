/*
 * Persists values in one private SharedPreferences file and reads them back. The five
 * primitive-like types are stored natively and any other object is stored as a Gson JSON string.
 * Both get and put first call init, which caches the preferences and one shared editor in static
 * fields on first use, so later calls reuse them whatever Context is passed. Writes go through
 * apply, so they reach disk asynchronously.
 */
package com.caltanix.sdk.utils.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

public class SPUtils implements Proguard {
    private static final String SP_NAME = "com.caltanix.sdk.external";
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;
    private static final Gson gson = new Gson();

    /**
     * The runtime type of defaultValue picks the branch, not clsInstance. clsInstance is used only
     * in the JSON branch, so a null default or any non-primitive default reads the key as JSON.
     * Reading a key that was stored as a different primitive type makes SharedPreferences throw
     * ClassCastException.
     */
    public static <T> T get(Context context, String key, T defaultValue, Class<T> clsInstance) {
        init(context);
        if (defaultValue instanceof String) {
            return (T) sp.getString(key, (String) defaultValue);
        } else if(defaultValue instanceof Integer) {
            return (T)(Integer)sp.getInt(key, (Integer)defaultValue);
        } else if(defaultValue instanceof Boolean) {
            return (T)(Boolean)sp.getBoolean(key, (Boolean)defaultValue);
        } else if(defaultValue instanceof Float) {
            return (T)(Float)sp.getFloat(key, (Float)defaultValue);
        } else if(defaultValue instanceof Long) {
            return (T)(Long)sp.getLong(key, (Long)defaultValue);
        } else {
            if (!sp.contains(key)) {
                return defaultValue;
            }
            String jsonOjb = sp.getString(key, "");
            T t = gson.fromJson(jsonOjb, clsInstance);
            return t;
        }
    }

    private static void init(Context context) {
        if(sp == null) {
            sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            editor = sp.edit();
        }
    }

    public static void put(Context context, String key, Object value) {
        init(context);
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if(value instanceof Integer) {
            editor.putInt(key, (Integer)value);
        } else if(value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        } else if(value instanceof Float) {
            editor.putFloat(key, (Float)value);
        } else if(value instanceof Long) {
            editor.putLong(key, (Long)value);
        } else {
            String json = gson.toJson(value);
            editor.putString(key, json);
        }

        editor.apply();
    }
}
