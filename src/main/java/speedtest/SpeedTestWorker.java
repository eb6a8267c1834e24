package speedtest;

/**
 * Общий интерфейс worker-потока speed-test.
 */
public interface SpeedTestWorker {
    void start();

    void signalStart();

    void markForRetry();

    long getBytesTransferred();

    boolean isFinished();

    /** Соединение настроено, поток ждёт команды на старт. */
    boolean isReady();

    Thread.State getState();
}
