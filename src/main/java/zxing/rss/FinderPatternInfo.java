/*
 * Records a finder pattern's value, its start-end array, and two result points at startX and endX
 * on row y. Equality and hash code use only the value, so two patterns with the same value but
 * different positions count as equal.
 */
package zxing.rss;

import com.google.zxing.ResultPoint;

public final class FinderPatternInfo {

    private final int value;
    private final int[] startEnd;
    private final ResultPoint[] resultPoints;

    public FinderPatternInfo(int value, int[] startEnd, int startX, int endX, int y) {
        this.value = value;
        this.startEnd = startEnd;
        float f = y;
        this.resultPoints = new ResultPoint[]{new ResultPoint(startX, f), new ResultPoint(endX, f)};
    }

    public ResultPoint[] getResultPoints() {
        return this.resultPoints;
    }

    public int[] getStartEnd() {
        return this.startEnd;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        return !(obj instanceof FinderPatternInfo) ? false : this.value == ((FinderPatternInfo) obj).value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }
}
