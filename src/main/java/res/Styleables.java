/*
 * Groups integer attribute identifiers into fixed arrays, alongside small index constants, all as
 * static constants for other code to read. The index constants hold plain positions from zero to
 * two.
 */
package res;

public final class Styleables {
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int indexTwo = 2;
    /**
     * Positions in this array follow the written order, so inserting or removing an entry shifts
     * the position of every later one and of any index that points past it.
     */
    public static final int[] attrsA = new int[]{16843173, 16843551, 16844359, 2130968627, 2130969085};
    public static final int altIndexZero = 0;
    public static final int altIndexOne = 1;

    public static final int[] attrsB = new int[]{2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997};
    public static final int[] attrsC = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968989, 2130968998, 2130968999, 2130969000, 2130969583};
    public static final int[] attrsD = new int[]{16842755, 16842960, 16842961};
    public static final int[] attrsH = new int[]{16842755, 16842961};
    public static final int[] attrsK = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsL = new int[]{16843173, 16844052};
}
