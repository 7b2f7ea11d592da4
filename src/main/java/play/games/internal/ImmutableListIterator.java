/*
 * Iterates an ImmutableList by position, reading each element through the list's get. The size is
 * fixed when the iterator is created.
 */
package play.games.internal;

final class ImmutableListIterator extends IndexedIterator {

  private final ImmutableList list;

  ImmutableListIterator(ImmutableList collection, int index) {
    super(collection.size(), index);
    list = collection;
  }

  @Override
  final Object elementAt(int position) {
    return list.get(position);
  }
}
