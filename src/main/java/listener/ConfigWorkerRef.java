package listener;

/**
 * Holds the worker that an event-stream listener reports to: SseEventParser stores each byte
 * count it reads into this worker.
 */
public final class ConfigWorkerRef {
    public final Object worker;

    public ConfigWorkerRef(Object worker) {
        this.worker = worker;
    }
}
