/*
 * Parses a help-screen configuration from a JSON object into public fields, reading each key once
 * in the constructor.
 */
package app.data;

import org.json.JSONObject;

public class HelpConfig {
    public HelpConfig(JSONObject object) {
        // A null object leaves every string null and both flags false.
        if (object == null) return;
        // A missing key yields an empty string here rather than null.
        icon = object.optString("icon");
        backgroundColor = object.optString("background_color");
        faqUrl = object.optString("faq_url");
        webFaqUrl = object.optString("web_faq_url");
        webChatUrl = object.optString("web_chat_url");
        // True only when the value reads as "1"; "0", "true" or a missing key give false.
        hasJump = "1".equals(object.optString("has_jump"));
        showAlert = "1".equals(object.optString("show_alert"));
    }

    public String icon;
    public String backgroundColor;
    public String faqUrl;
    public String webFaqUrl;
    public String webChatUrl;
    public boolean hasJump;
    public boolean showAlert;
}
