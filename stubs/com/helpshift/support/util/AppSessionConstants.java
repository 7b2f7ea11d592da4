package com.helpshift.support.util;

/** Stand-in for the Helpshift SDK's names of its screens (see IMAppSessionStorage). */
public final class AppSessionConstants {

    private AppSessionConstants() {
    }

    public enum Screen {
        FAQ,
        NEW_CONVERSATION,
        CONVERSATION,
        CONVERSATION_INFO,
        SCREENSHOT_PREVIEW
    }
}
