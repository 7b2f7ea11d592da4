/*
 * A base iterator whose remove always throws UnsupportedOperationException, so subclasses only
 * supply traversal.
 */
package play.games.internal;

import java.util.Iterator;

public abstract class UnmodifiableIterator implements Iterator {
  protected UnmodifiableIterator() {

  }

  @Override
  @Deprecated
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
