package resource.strings;

/**
 * Hidden-string lookup. The table is not part of the project, so this returns a marker naming the
 * index (for example "StringTable#42") instead of the text.
 */
public final class StringTable {

    private StringTable() {
    }

    public static String getString(int index) {
        return "StringTable#" + index;
    }
}
