/*
 * Collects non-null elements into a growable array and builds an ImmutableList that shares that
 * array. contentsShared makes later additions copy first, so lists already built never change.
 */
package play.games.internal;

import java.util.Arrays;
import java.util.Objects;

public final class ImmutableListBuilder extends ListBuilderBase {
  public ImmutableListBuilder() {
    super(4);
  }

  public final ImmutableListBuilder add(Object element) {
    // Nulls are rejected here, which lets indexOf and hashCode skip null handling.
    Objects.requireNonNull(element);
    int len = contents.length;
    // Capacity grows only when full. With 4 slots and size 4, newCapacity(4, 5) gives 4 + 2 + 1 =
    // 7. With size 2, newCapacity(4, 3) returns 4 and no copy is made.
    int capacity = newCapacity(len, size + 1);
    if (capacity > len || contentsShared) {
      contents = Arrays.copyOf(contents, capacity);
      contentsShared = false;
    }
    contents[size++] = element;
    return this;
  }

  public final ImmutableList build() {
    // The built list holds this array, so the next add must copy before writing into it.
    contentsShared = true;
    return ImmutableList.create(contents, size);
  }
}
