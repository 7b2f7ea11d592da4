/*
 * A view of a slice of a parent ImmutableList. Positions are shifted by offset into the parent,
 * and no elements are copied.
 */
package play.games.internal;

import java.util.Objects;

final class ImmutableSubList extends ImmutableList {

  final ImmutableList parent;
  final transient int length;
  final transient int offset;

  ImmutableSubList(ImmutableList list, int offset, int length) {
    super();
    parent = Objects.requireNonNull(list);
    this.offset = offset;
    this.length = length;
  }

  @Override
  final Object[] internalArray() {
    return parent.internalArray();
  }

  @Override
  public final Object get(int i) {
    // The index is checked against this view's length, not the parent's size, so positions past
    // the slice are rejected even when the parent has them.
    Preconditions.checkElementIndex(i, length, "index");
    return parent.get(i + offset);
  }

  @Override
  final int startIndex() {
    return offset + parent.startIndex();
  }

  /**
   * For example, offset 2 and length 3 on a parent starting at 0 gives the range 2 to 5.
   */
  @Override
  final int endIndex() {
    return offset + length + parent.startIndex();
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    Preconditions.checkFromToIndex(fromIndex, toIndex, length);
    // Nested slices go back to the parent. With offset 2, subList(1, 3) becomes parent.subList(3,
    // 5), so views never chain through each other.
    return parent.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final int size() {
    return length;
  }
}
