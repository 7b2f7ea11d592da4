package support.proactive;

/**
 * Indicates the reason why a proactive message was dismissed.
 */
public enum DismissType {
    /**
     * Reordering these constants changes their ordinal() values and their order in values().
     */
    AUTO_DISMISS,
    CROSS_BUTTON,
    OUTSIDE_CLICK,
    VIEW_CLICK,
    SWIPE_DISMISS,
    NAVIGATE,
    /**
     * Dismiss reason could not be determined.
     */
    UNKNOWN,
};
