/*
 * Holds one system-share request: a content string and a share type whose constant carries a MIME
 * pattern. It converts to and from JSON, writing the type as the enum constant name (for example
 * "Image"), which Gson's default enum handling reads back in fromJsonString.
 */
package com.caltanix.sdk.utils.systemshare;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class CGSystemShareBean {

    public String content;
    public CGSystemShareType shareType;

    public enum CGSystemShareType {
        /**
         * The MIME pattern is handed to the system share call as the shared data's type.
         */
        Image("image/*");

        final String type;

        CGSystemShareType(String type) {
            this.type = type;
        }
    }


    public CGSystemShareBean(CGSystemShareType shareType, String content) {
        this.shareType = shareType;
        this.content = content;
    }



    public static CGSystemShareBean fromJsonString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, CGSystemShareBean.class);
    }



    /**
     * get JsonString
     * @return JsonString
     */
    public String ToJsonString() {

        JsonObject p = new JsonObject();
            // string field
        if (!TextUtils.isEmpty(content))
            p.addProperty("content", content);

        p.addProperty("shareType", shareType.toString());


        return p.toString();
    }






}
