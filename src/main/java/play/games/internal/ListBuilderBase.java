package play.games.internal;

/**
 * Holds the backing array and element count that list builders share.
 */
class ListBuilderBase extends CapacityHelper {

  Object[] contents;
  /**
   * Set once a built list uses contents, so the next add copies the array first.
   */
  boolean contentsShared;
  int size;

  // The backing array always starts with room for four elements.
  ListBuilderBase(int capacity) {
    this.contents = new Object[4];
    this.size = 0;
  }
}
