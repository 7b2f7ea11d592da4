package support.proactive;

/**
 * Enumerates the types of UI elements that can be rendered inside a proactive message.
 */
public enum ElementType {
    /**
     * fromLabel matches these labels ignoring case. Changing a label changes which input strings
     * resolve.
     */
    LAYOUT("layout"),
    TEXT("text"),
    IMAGE("image"),
    BUTTON("button");

    private final String label;

    ElementType(String label) {
        this.label = label;
    }

    /**
     * Resolves an {@code ElementType} from its string key.
     *
     * @param label the string label to match, case-insensitive
     *              (e.g. {@code "layout"}, {@code "text"}, {@code "image"}, {@code "button"})
     * @return the matching {@code ElementType}, or {@code null} if {@code label}
     * is {@code null} or does not match any constant
     */
    public static ElementType fromLabel(String label) {
        if (label == null) return null;

        for (ElementType ty : values()) {
            // A linear scan, and the first match wins.
            if (ty.label.equalsIgnoreCase(label)) return ty;
        }
        // An unmatched label gives null, not an exception, so callers must handle null.
        return null;
    }
}
