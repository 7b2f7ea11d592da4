/*
 * Maps proactive action names to constants, each flagged with whether it opens inside the SDK.
 */
package support.proactive;

public enum ActionType {
    DISMISS("dismiss", false),
    CHAT("chat", true),
    FAQS("faqs", true),
    FAQ_SECTION("faqSection", true),
    SINGLE_FAQ("singleFaq", true),
    DEEPLINK("deeplink", false),
    UNKNOWN("unknown", true),
    OPEN_APP("openApp", false);

    ActionType(String value, boolean opensInSdk) {
        this.value = value;
        this.opensInSdk = opensInSdk;
    }

    public final boolean opensInSdk;

    public final String value;

    /**
     * Matches case-insensitively. An unmatched or null value returns CHAT, not UNKNOWN.
     */
    public static ActionType fromValue(String value) {
        for (ActionType type : values()) {
            if (type.value.equalsIgnoreCase(value)) return type;
        }

        return CHAT;
    }
}
