package com.caltanix.sdk.utils.compressedpicture;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * What the game asks to compress: the picture's path, the largest size of the result in KB (0: no
 * limit) and its largest width and height in pixels (0: kept).
 */
public class CompressedPictureBean implements Proguard {
    private String path;
    private int maxSize;
    private int maxWidth;
    private int maxHeight;

    /**
     * The bean of the game's JSON, or null when the JSON cannot be read.
     */
    public static CompressedPictureBean jsonToBean(String json) {
        try {
            return new Gson().fromJson(json, CompressedPictureBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPath() {
        return path;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
