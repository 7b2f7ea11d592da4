/*
 * Reads and writes string values by key in one private SharedPreferences file. When the Context is
 * null, a read returns null and a write is skipped.
 */
package com.caltanix.sdk.compliancesuite.customcmp;

import android.content.Context;
import android.content.SharedPreferences;

public class CmpPreferences {
    /**
     * Every key the CMP code uses lives in this one file, so renaming it would hide all values
     * stored before.
     */
    private static String SHARED_NAME = "ddsdk.cmp";

    public static String getString(final Context context, final String key) {
        if(context==null){
            return null;
        }
        SharedPreferences sharedPre = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        String v = sharedPre.getString(key, null);
        return v;
    }

    public static void putString(final Context context, final String key, final String value) {
        if(context==null){
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after sees the new value.
        edit.apply();
    }
}
