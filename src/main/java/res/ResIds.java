/*
 * Holds three integer resource identifiers as compile-time constants.
 */
package res;

public final class ResIds {
    public static final int primaryId = 2131362097;
    public static final int secondaryId = 2131362591;
    public static final int tertiaryId = 2131362695;
}
