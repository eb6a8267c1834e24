/*
 * Holds the single viewport plugin flag that controls whether a user interaction moves the
 * viewport to idle; instances compare by that flag and hash to one of two values.
 */
package app.viewport;

public final class ViewportPluginOptions {

  public final boolean transitionsToIdleUponUserInteraction;

  public ViewportPluginOptions(boolean transitionsToIdleUponUserInteraction) {
    this.transitionsToIdleUponUserInteraction = transitionsToIdleUponUserInteraction;
  }

  @Override
  public final boolean equals(Object other) {
    // A null argument or any other type gives false.
    if (!(other instanceof ViewportPluginOptions)) {
      return false;
    }
    ViewportPluginOptions otherViewportPluginOptions = (ViewportPluginOptions) other;
    return this.transitionsToIdleUponUserInteraction
        == otherViewportPluginOptions.transitionsToIdleUponUserInteraction;
  }

  @Override
  public final int hashCode() {
    // There are only two possible hashes here, one for true and one for false.
    return Boolean.hashCode(this.transitionsToIdleUponUserInteraction);
  }

  @Override
  public final String toString() {
    return "ViewportPluginOptions(transitionsToIdleUponUserInteraction="
        + this.transitionsToIdleUponUserInteraction
        + ")";
  }
}
