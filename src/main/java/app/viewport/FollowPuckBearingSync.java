/*
 * A stateless bearing option that has a shared instance; any two instances compare equal.
 */
package app.viewport;

import bearing.ViewportStateBearing;

public final class FollowPuckBearingSync extends ViewportStateBearing {

  /**
   * The class still has an implicit public constructor, so equality, not identity, is what makes
   * instances interchangeable.
   */
  public static final FollowPuckBearingSync instance = new FollowPuckBearingSync();

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof FollowPuckBearingSync)) {
      return false;
    }
    return true;
  }

  // All instances are equal, so they share one hash code.
  @Override
  public final int hashCode() {
    return 0;
  }

  @Override
  public final String toString() {
    return "FollowPuckViewportStateBearing#SyncWithLocationPuck";
  }
}
