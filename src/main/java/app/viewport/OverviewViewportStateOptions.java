/*
 * Holds the immutable options for an overview viewport: a geometry, two insets, bearing, pitch,
 * maximum zoom, a screen offset and an animation duration. Instances compare by value over all
 * eight fields, and hashCode combines the same eight, so two options built from equal parts match
 * as map keys. toString lists every field by name for logging.
 */
package app.viewport;

import com.mapbox.geojson.Geometry;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.ScreenCoordinate;

import java.util.Objects;

import util.ObjectUtils;

public final class OverviewViewportStateOptions {
  public final Geometry geometry;
  public final EdgeInsets padding;
  public final EdgeInsets geometryPadding;
  /**
   * The bearing, pitch and maxZoom fields are boxed and may be null.
   */
  public final Double bearing;
  public final Double pitch;
  public final Double maxZoom;
  public final ScreenCoordinate offset;
  /**
   * The duration is a primitive, so it is compared with == and boxed only for hashing.
   */
  public final long animationDurationMs;

  public OverviewViewportStateOptions(
      Geometry geometry,
      EdgeInsets padding,
      EdgeInsets geometryPadding,
      Double bearing,
      Double pitch,
      Double maxZoom,
      ScreenCoordinate offset,
      long animationDurationMs) {
    this.geometry = geometry;
    this.padding = padding;
    this.geometryPadding = geometryPadding;
    this.bearing = bearing;
    this.pitch = pitch;
    this.maxZoom = maxZoom;
    this.offset = offset;
    this.animationDurationMs = animationDurationMs;
  }

  @Override
  public final boolean equals(Object other) {
    // A null argument or any other type gives false.
    if (!(other instanceof OverviewViewportStateOptions)) return false;
    OverviewViewportStateOptions otherOverviewViewportStateOptions =
        (OverviewViewportStateOptions) other;
    // The geometry, both insets and the offset go through ObjectUtils.areEqual. The three Doubles
    // use Objects.equals, so null equals only null, NaN equals NaN, and 0.0 differs from -0.0.
    return ObjectUtils.areEqual(this.geometry, otherOverviewViewportStateOptions.geometry)
        && ObjectUtils.areEqual(this.padding, otherOverviewViewportStateOptions.padding)
        && ObjectUtils.areEqual(this.geometryPadding, otherOverviewViewportStateOptions.geometryPadding)
        && Objects.equals(this.bearing, otherOverviewViewportStateOptions.bearing)
        && Objects.equals(this.pitch, otherOverviewViewportStateOptions.pitch)
        && Objects.equals(this.maxZoom, otherOverviewViewportStateOptions.maxZoom)
        && ObjectUtils.areEqual(this.offset, otherOverviewViewportStateOptions.offset)
        && (this.animationDurationMs == otherOverviewViewportStateOptions.animationDurationMs);
  }

  @Override
  public final int hashCode() {
    // The field order matches equals, so the same field values give the same hash.
    return Objects.hash(
        this.geometry,
        this.padding,
        this.geometryPadding,
        this.bearing,
        this.pitch,
        this.maxZoom,
        this.offset,
        this.animationDurationMs);
  }

  @Override
  public final String toString() {
    return "OverviewViewportStateOptions(geometry="
        + this.geometry
        + ", padding="
        + this.padding
        + ", geometryPadding="
        + this.geometryPadding
        + ", bearing="
        + this.bearing
        + ", pitch="
        + this.pitch
        + ", maxZoom="
        + this.maxZoom
        + ", offset="
        + this.offset
        + ", animationDurationMs="
        + this.animationDurationMs
        + ")";
  }
}
