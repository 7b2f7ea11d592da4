/*
 * An ImmutableListHolder subtype whose only constructor passes null upward.
 */
package play.games.internal;

final class EmptyImmutableList extends ImmutableListHolder {
  EmptyImmutableList() {
    super(null);
  }
}
