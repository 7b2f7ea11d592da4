package com.caltanix.sdk.utils;

import android.content.Context;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Looks the app's resources up by name, so the SDK needs no R class of the game's package. An
 * unknown name gives id 0.
 */
public class ResourceUtils implements Proguard {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getXmlId(Context context, String name) {
        return getIdentifier(context, name, "xml");
    }

    /**
     * The string resource of that name, or null when there is none.
     */
    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        return id != 0 ? context.getString(id) : null;
    }
}
