/*
 * Holds a maximum transition duration in milliseconds, with equality and hashing based on that
 * value.
 */
package app.viewport;

public final class ViewportTransitionOptions {

  public final long maxDurationMs;

  public ViewportTransitionOptions(long maxDurationMs) {
    this.maxDurationMs = maxDurationMs;
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof ViewportTransitionOptions)) {
      return false;
    }
    ViewportTransitionOptions otherTransitionOptions = (ViewportTransitionOptions) other;
    // Durations are compared exactly, so 300 and 301 are different options.
    return this.maxDurationMs == otherTransitionOptions.maxDurationMs;
  }

  @Override
  public final int hashCode() {
    // Long.hashCode folds the high and low halves, so equal durations always hash alike.
    return Long.hashCode(this.maxDurationMs);
  }

  @Override
  public final String toString() {
    // The printed name is DefaultViewportTransitionOptions rather than the class name.
    return "DefaultViewportTransitionOptions(maxDurationMs=" + this.maxDurationMs + ")";
  }

}
