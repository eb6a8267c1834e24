package foreground;

/** Holds the thread of the running foreground mode (BradaniaSDK.Probe.start/stopForegroundMode). */
public final class ForegroundModeHelper {
    private static final ForegroundModeHelper INSTANCE = new ForegroundModeHelper();

    public volatile Thread thread;

    public static ForegroundModeHelper getInstance() {
        return INSTANCE;
    }
}
