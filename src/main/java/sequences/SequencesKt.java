/*
 * Gives one entry point for sequence operations. Every method forwards its arguments unchanged to
 * the static method of the same name in SequenceBuilders, SequenceSources or SequenceOps, and
 * returns that result as is. No state is kept here, so laziness, null handling and argument rules
 * are whatever the target classes define.
 */
package sequences;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import functions.Pair;
import functions.Transform;

public final class SequencesKt extends SequenceBuilders {

    public static List toList(Sequence source) {
        return SequenceBuilders.toList(source);
    }

    /**
     * Only this method goes to SequenceSources; asSequence, constrainOnce and generateSequence go
     * to SequenceOps, and every other method goes to SequenceBuilders.
     */
    public static Sequence fromSource(Pair pair) {
        return SequenceSources.fromSource(pair);
    }

    public static Sequence asSequence(Iterator iterator) {
        return SequenceOps.asSequence(iterator);
    }

    public static Sequence constrainOnce(Sequence source) {
        return SequenceOps.constrainOnce(source);
    }

    public static Sequence generateSequence(Object pairValue, Transform next) {
        return SequenceOps.generateSequence(pairValue, next);
    }

    public static Iterable asIterable(Sequence source) {
        return SequenceBuilders.asIterable(source);
    }

    public static int count(Sequence source) {
        return SequenceBuilders.count(source);
    }

    public static Sequence drop(Sequence source, int i) {
        return SequenceBuilders.drop(source, i);
    }

    public static Sequence filter(Sequence source, Transform transform) {
        return SequenceBuilders.filter(source, transform);
    }

    public static Object firstOrNull(Sequence source) {
        return SequenceBuilders.firstOrNull(source);
    }

    /**
     * All nine arguments pass through in the order received, including the trailing int and
     * Object. The IOException is declared because the target declares it, so callers must catch or
     * declare it too.
     */
    public static String joinToString(Sequence source, CharSequence newline, CharSequence prefix, CharSequence postfix, int i, CharSequence ellipsis, Transform transform, int i2, Object obj) throws IOException {
        return SequenceBuilders.joinToString(source, newline, prefix, postfix, i, ellipsis, transform, i2, obj);
    }

    public static Object lastOrNull(Sequence source) {
        return SequenceBuilders.lastOrNull(source);
    }

    public static Sequence map(Sequence source, Transform transform) {
        return SequenceBuilders.map(source, transform);
    }

    public static Sequence flatMap(Sequence source, Transform transform) {
        return SequenceBuilders.flatMap(source, transform);
    }

    /**
     * The pair argument is passed along untouched with the sequence and element; how it is used is
     * up to SequenceBuilders.
     */
    public static Sequence plusElement(Sequence sequence, Object obj, Pair pair) {
        return SequenceBuilders.plusElement(sequence, obj, pair);
    }

    public static Sequence sortedWith(Sequence source, Comparator comparator) {
        return SequenceBuilders.sortedWith(source, comparator);
    }

    public static Sequence take(Sequence source, int n) {
        return SequenceBuilders.take(source, n);
    }
}
