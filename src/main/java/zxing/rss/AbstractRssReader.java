/*
 * Base for RSS barcode readers built on OneDReader, supplying reusable scratch arrays and static
 * helpers for judging bar-width patterns. Subclasses reach the arrays through the getters, which
 * return the same instances on every call, so contents persist between uses. isValidGuardPattern
 * screens a candidate by width ratio and spread. bestMatchIndex maps counts to a target pattern,
 * and incrementMaximum and decrementMinimum nudge counts by one at the extreme error entry.
 */
package zxing.rss;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

public abstract class AbstractRssReader extends OneDReader {

    private final int[] counters;
    private final int[] patternBuffer;
    private final float[] errorBuffer;
    private final float[] distanceBuffer;
    private final int[] bestCounts;
    private final int[] otherCounters;

    protected AbstractRssReader() {
        this.counters = new int[4];
        this.patternBuffer = new int[8];
        this.errorBuffer = new float[4];
        this.distanceBuffer = new float[4];
        // Both hold half of patternBuffer's length, which is 4 entries.
        this.bestCounts = new int[patternBuffer.length / 2];
        this.otherCounters = new int[patternBuffer.length / 2];
    }

    /**
     * Lowers by one the count whose multiplier entry is smallest; on a tie, the earliest index
     * wins.
     */
    protected static void decrementMinimum(int[] inputArray, float[] multiplierArray) {
        int minIndex = 0;
        float minValue = multiplierArray[0];
        for (int i = 1; i < inputArray.length; i++) {
            float currentValue = multiplierArray[i];
            if (currentValue < minValue) {
                minValue = currentValue;
                minIndex = i;
            }
        }
        inputArray[minIndex]--;
    }

    /**
     * Mirror of decrementMinimum: raises the count at the largest multiplier, with the earliest
     * index winning ties.
     */
    protected static void incrementMaximum(int[] inputArray, float[] multiplierArray) {
        int maxIndex = 0;
        float maxValue = multiplierArray[0];
        for (int i = 1; i < inputArray.length; i++) {
            float currentValue = multiplierArray[i];
            if (currentValue > maxValue) {
                maxValue = currentValue;
                maxIndex = i;
            }
        }
        inputArray[maxIndex]++;
    }

    protected static boolean isValidGuardPattern(int[] pattern) {
        int sum = pattern[0] + pattern[1];
        // share of the first two elements in the whole pattern must lie in the accepted range
        float moduleSum = (float) sum / (sum + pattern[2] + pattern[3]);
        // Example: {5,6,2,1} gives 11/14 ≈ 0.786, which is below the range and is rejected.
        // {10,9,2,2} gives 19/23 ≈ 0.826, which is inside the range and goes on to the spread
        // check.
        if (moduleSum >= 0.7916667f && moduleSum <= 0.89285713f) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int value : pattern) {
                if (value > max) {
                    max = value;
                }
                if (value < min) {
                    min = value;
                }
            }
            // Rejects a pattern whose widest element is ten or more times the narrowest. Any zero
            // entry always fails, since max cannot be below 0. Example: {10,9,2,2} passes because
            // 10 < 20.
            return max < 10 * min;
        } else {
            return false;
        }
    }

    /**
     * Returns the first target in array order whose variance is below 0.2, using 0.45 as the
     * per-element limit. An earlier acceptable match beats a later, closer one, and having no
     * match throws NotFoundException.
     */
    protected static int bestMatchIndex(int[] pattern, int[][] targetPatterns) throws NotFoundException {
        for (int i = 0; i < targetPatterns.length; i++) {
            float variance = patternMatchVariance(pattern, targetPatterns[i], 0.45f);
            if (variance < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * These getters return the internal arrays themselves, so writes by a subclass persist across
     * calls.
     */
    protected final int[] getPatternBuffer() {
        return patternBuffer;
    }

    protected final int[] getCounters() {
        return counters;
    }

    protected final int[] getOtherCounters() {
        return otherCounters;
    }

    protected final float[] getDistanceBuffer() {
        return distanceBuffer;
    }

    protected final int[] getBestCounts() {
        return bestCounts;
    }

    protected final float[] getErrorBuffer() {
        return errorBuffer;
    }
}
