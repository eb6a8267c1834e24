/*
 * Holds the zoom, bearing and pitch options for following the location puck, with equality over
 * those values. Padding has no field: equals, hashCode and toString each treat it as a fixed null.
 */
package app.viewport;

import java.util.Objects;

import bearing.ViewportStateBearing;
import util.ObjectUtils;

public final class FollowPuckViewportStateOptions {
  public final Double zoom;
  public final ViewportStateBearing bearing;
  public final Double pitch;

  public FollowPuckViewportStateOptions(Double zoom, ViewportStateBearing bearing, Double pitch) {
    this.zoom = zoom;
    this.bearing = bearing;
    this.pitch = pitch;
  }

  @Override
  public final boolean equals(Object other) {
    // A null argument or any other type gives false.
    if (!(other instanceof FollowPuckViewportStateOptions)) return false;
    FollowPuckViewportStateOptions otherFollowPuckViewportStateOptions =
        (FollowPuckViewportStateOptions) other;
    // The padding is always null on both sides.
    return ObjectUtils.areEqual(null, null)
        && Objects.equals(this.zoom, otherFollowPuckViewportStateOptions.zoom)
        && ObjectUtils.areEqual(this.bearing, otherFollowPuckViewportStateOptions.bearing)
        && Objects.equals(this.pitch, otherFollowPuckViewportStateOptions.pitch);
  }

  @Override
  public final int hashCode() {
    // The leading null keeps a hash slot for padding, and it contributes the same value to every
    // instance.
    return Objects.hash(null, this.zoom, this.bearing, this.pitch);
  }

  @Override
  public final String toString() {
    return "FollowPuckViewportStateOptions(padding=null, zoom="
        + this.zoom
        + ", bearing="
        + this.bearing
        + ", pitch="
        + this.pitch
        + ")";
  }
}
