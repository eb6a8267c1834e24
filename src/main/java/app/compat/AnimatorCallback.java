package app.compat;

/**
 * Receives cancel, end and start, one call per matching animator event.
 */
public interface AnimatorCallback {
    void onCancel();

    void onEnd();

    void onStart();
}
