/*
 * Stores and reads simple values in one private SharedPreferences file named CGSWebSP, choosing
 * the typed getter or putter from the runtime type of the value or default.
 */
package com.caltanix.sdk.webviewutil;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static String spName = "CGSWebSP";

    /**
     * 获取指定保存对象
     * @param context  Context
     * @param name String
     * @param defaultObject Object
     * @return Object
     */
    public static Object get(Context context, String name, Object defaultObject) {
        return SharedPreferencesUtil.getValue(context,spName,name,defaultObject);
    }

    /**
     * The default's type picks the getter, so it must match the type stored under that name, since
     * the typed getters reject a value of another type; a null default or one of an unsupported
     * type returns null without reading.
     */
    private static Object getValue(Context context, String spName, String name, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(name,(Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(name,(Integer) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(name,(Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(name,(Long) defaultObject);
        } else if (defaultObject instanceof String) {
            return sp.getString(name,(String) defaultObject);
        }
        return null;
    }

    public static void put(Context context, String name, Object object) {
        putValue(context, spName, name, object);
    }

    /**
     * Values that are not Boolean, Integer, Float, Long or String, including null, return before
     * any write; otherwise apply() updates memory at once and writes to disk in the background.
     */
    private static void putValue(Context context,String spName, String name, Object object) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (object instanceof Boolean) {
            editor.putBoolean(name,(Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(name,(Integer) object);
        } else if (object instanceof Float) {
            editor.putFloat(name,(Float) object);
        } else if (object instanceof Long) {
            editor.putLong(name,(Long) object);
        } else if (object instanceof String) {
            editor.putString(name,(String) object);
        } else {
            return;
        }
        editor.apply();
    }

}
