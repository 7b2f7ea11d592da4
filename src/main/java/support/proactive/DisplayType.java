package support.proactive;

/**
 * Enumerates the different ways a proactive message can be presented to the user.
 */
public enum DisplayType {

    /**
     * fromLabel matches these labels ignoring case. Changing a label changes which input strings
     * resolve.
     */
    MODAL("modal"),
    BANNER("banner"),
    CARD("card");

    private final String label;

    DisplayType(String label) {
        this.label = label;
    }

    /**
     * Resolves a {@code DisplayType} from its string key.
     *
     * @param label the string label to match, case-insensitive
     *              (e.g. {@code "modal"}, {@code "banner"}, {@code "card"})
     * @return the matching {@code DisplayType}, or {@code null} if {@code label}
     * is {@code null} or does not match any constant
     */
    public static DisplayType fromLabel(String label) {
        if (label == null) return null;

        for (DisplayType type : values()) {
            // A linear scan, and the first match wins.
            if (type.label.equalsIgnoreCase(label)) return type;
        }
        // An unmatched label gives null, not an exception, so callers must handle null.
        return null;
    }
}
