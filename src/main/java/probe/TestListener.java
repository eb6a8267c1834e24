package probe;

/**
 * Called once when a probe ends; true when the probe failed.
 */
public interface TestListener {
    void onComplete(boolean isCullable);
}
