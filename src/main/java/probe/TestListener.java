package probe;

/**
 * Called once when a probe ends; AkamaiTcpTest always passes false.
 */
public interface TestListener {
    void onComplete(boolean isCullable);
}
