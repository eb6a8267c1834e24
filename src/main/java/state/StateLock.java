package state;

/** The lock object of ServiceState; reading ServiceState.lock loads the shared state class. */
public final class StateLock {
}
