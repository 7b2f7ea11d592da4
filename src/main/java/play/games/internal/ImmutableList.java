/*
 * A read-only, random-access List base class. Subclasses supply size and get; everything else
 * here, including search, equality, hashing, iteration and sublists, works through those two
 * methods. All mutators throw UnsupportedOperationException. create and subList return the shared
 * RegularImmutableList.EMPTY for zero length instead of allocating.
 */
package play.games.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollectionBase implements List,
    RandomAccess {

  ImmutableList() {
  }

  /**
   * Returns the shared empty instance, so empty lists compare equal and cost no allocation.
   */
  public static ImmutableList emptyList() {
    return RegularImmutableList.EMPTY;
  }

  /**
   * The array is wrapped without copying, and only its first len slots count. For len 0 the array
   * is ignored and EMPTY is returned.
   */
  static ImmutableList create(Object[] args, int len) {
    return (len == 0) ? RegularImmutableList.EMPTY : new RegularImmutableList(args, len);
  }

  @Override
  @Deprecated
  public final void add(int index, Object element) {
    throw new UnsupportedOperationException();
  }

  @Override
  @Deprecated
  public final boolean addAll(int index, Collection newElements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean contains(Object object) {
    return indexOf(object) >= 0;
  }

  /**
   * Any List with equal elements in the same order is equal. A RandomAccess list is compared by
   * index; otherwise both iterators advance together. For example, [a, b] against a two-element
   * linked list compares a with its first and b with its second, and the list is equal only when
   * both iterators run out at once.
   */
  @Override
  public final boolean equals(Object object) {
    boolean b = true;
    if (object != this) {
      if (object instanceof List) {
        List list = (List) object;
        int size = size();
        if (size == list.size()) {
          if (list instanceof RandomAccess) {
            for (int i = 0; i < size; ++i) {
              if (!Objects.equals(this.get(i), list.get(i))) {
                b = false;
                break;
              }
            }
            return b;
          }
          Iterator it1 = this.iterator();
          Iterator it2 = list.iterator();
          while (true) {
            if (!it1.hasNext()) {
              b = !it2.hasNext();
              break;
            }
            if (!it2.hasNext() || !Objects.equals(it1.next(), it2.next())) {
              b = false;
              break;
            }
          }
          return b;
        }
      }
      b = false;
    }
    return b;
  }

  /**
   * Follows the List hash rule without a null branch. For [x, y] the result is (31 + x.hashCode())
   * * 31 + y.hashCode(). A null element would throw.
   */
  @Override
  public final int hashCode() {
    int i = 1;
    for (int n = 0; n < size(); n++) {
      i = i * 31 + get(n).hashCode();
    }
    return i;
  }

  /**
   * Null is never found because the builder rejects null elements. Other objects are matched with
   * equals from index 0 upward.
   */
  @Override
  public final int indexOf(Object object) {
    if (object == null) {
      return -1;
    } else {
      int i;
      int len = size();
      for (i = 0; i < len; i++) {
        if (object.equals(get(i))) {
          return i;
        }
      }
      return -1;
    }
  }

  @Override
  public final Iterator iterator() {
    return listIterator(0);
  }

  /**
   * Same matching as indexOf, but the scan runs from the last index down, so the highest matching
   * index is returned.
   */
  @Override
  public final int lastIndexOf(Object object) {
    if (object == null) {
      return -1;
    }
    for (int i = size() - 1; i >= 0; i--) {
      if (object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public final ListIterator listIterator() {
    return listIterator(0);
  }

  // Copies the elements into the array starting at offset and returns the position after the last.
  @Override
  int copyIntoArray(Object[] array, int offset) {
    int size = size();
    for (int i = 0; i < size; ++i) {
      array[offset + i] = this.get(i);
    }
    return offset + size;
  }

  /**
   * Returns this when the range spans the whole list and EMPTY when it is empty. Otherwise it
   * returns a view with no copy. For example, on a size-5 list, subList(1, 3) gives offset 1 and
   * length 2, while subList(0, 5) returns this list.
   */
  @Override
  public ImmutableList subList(int from, int to) {
    Preconditions.checkFromToIndex(from, to, this.size());
    int len = to - from;
    if (len == this.size()) {
      return this;
    }
    if (len == 0) {
      return RegularImmutableList.EMPTY;
    }
    return new ImmutableSubList(this, from, len);
  }

  @Override
  @Deprecated
  public final Object remove(int index) {
    throw new UnsupportedOperationException();
  }

  /**
   * The index is checked before the empty test, so an empty list accepts index 0 and then returns
   * the shared EMPTY_ITERATOR.
   */
  @Override
  public final ListIteratorBase listIterator(int index) {
    Preconditions.checkPositionIndex(index, size(), "index");
    return (isEmpty()) ? RegularImmutableList.EMPTY_ITERATOR
        : new ImmutableListIterator(this, index);
  }

  @Override
  @Deprecated
  public final Object set(int index, Object element) {
    throw new UnsupportedOperationException();
  }
}
