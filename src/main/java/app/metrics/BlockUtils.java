/*
 * Holds an initialize hook that does nothing when called.
 */
package app.metrics;

public abstract class BlockUtils {

  public static void initialize() {}
}
