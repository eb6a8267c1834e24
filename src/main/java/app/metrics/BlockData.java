package app.metrics;

/**
 * A per-subscription block of a passive module: it reports whether it collected anything.
 */
public interface BlockData {

  boolean hasData();
}
