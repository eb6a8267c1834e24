/*
 * A bearing option that holds one fixed bearing value and compares by that value.
 */
package app.viewport;

import java.util.Objects;

import bearing.ViewportStateBearing;

public final class FollowPuckBearingConstant extends ViewportStateBearing {
  public final double bearing;

  public FollowPuckBearingConstant(double bearing) {
    this.bearing = bearing;
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof FollowPuckBearingConstant)) {
      return false;
    }
    FollowPuckBearingConstant otherConstantBearing = (FollowPuckBearingConstant) other;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
    // boxed hash that hashCode uses.
    return Double.compare(this.bearing, otherConstantBearing.bearing) == 0;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.bearing);
  }

  @Override
  public final String toString() {
    return "FollowPuckViewportStateBearing#Constant(bearing=" + this.bearing + ")";
  }
}
