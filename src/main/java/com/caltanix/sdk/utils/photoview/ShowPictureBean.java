package com.caltanix.sdk.utils.photoview;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * What the game asks to preview: the picture's path.
 */
public class ShowPictureBean implements Proguard {
    private String path;

    /**
     * The bean of the game's JSON, or null when the JSON cannot be read.
     */
    public static ShowPictureBean jsonToBean(String json) {
        try {
            return new Gson().fromJson(json, ShowPictureBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPath() {
        return path;
    }
}
