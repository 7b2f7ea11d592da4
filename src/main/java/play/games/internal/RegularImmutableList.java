/*
 * An ImmutableList backed by an array and a count. Only the first count slots are elements, and
 * the array may be longer because the builder over-allocates. It also holds the shared empty list
 * and the shared empty iterator.
 */
package play.games.internal;

import java.util.Objects;

final class RegularImmutableList extends ImmutableList {

  final transient Object[] elements;
  private final transient int count;
  
  static final ImmutableList EMPTY;
  static final ListIteratorBase EMPTY_ITERATOR;

  static {
    ImmutableList immutableList;
    // EMPTY must exist before EMPTY_ITERATOR, because the iterator is built over it.
    EMPTY = (immutableList = new RegularImmutableList(new Object[0], 0));
    EMPTY_ITERATOR = new ImmutableListIterator(immutableList, 0);
  }

  RegularImmutableList(Object[] elements, int length) {
    // The array is kept by reference. ImmutableListBuilder copies before any later write, which
    // keeps this list unchanged.
    this.elements = elements;
    count = length;
  }

  @Override
  final Object[] internalArray() {
    return this.elements;
  }

  @Override
  public final Object get(int index) {
    Preconditions.checkElementIndex(index, count, "index");
    Object e = elements[index];
    // Slots below count are expected to be non-null. A null slot throws NullPointerException here
    // rather than being returned.
    Objects.requireNonNull(e);
    return e;
  }

  @Override
  final int startIndex() {
    return 0;
  }

  @Override
  final int endIndex() {
    return count;
  }

  @Override
  final int copyIntoArray(Object[] dst, int offset) {
    Object[] elements = this.elements;
    int count = this.count;
    // Copies only the first count slots. For example, a builder array of capacity 7 holding 5
    // elements copies 5.
    System.arraycopy(elements, 0, dst, offset, count);
    return offset + count;
  }

  @Override
  public final int size() {
    return count;
  }
}
