package app.session;

/**
 * The Flutter variant's session: who is signed in, the billing keys and rates, and the running
 * usage totals. The Dart side fills it; the billing meter reads it and adds to the totals.
 */
public final class AppSession {

    private static final AppSession session = new AppSession();

    public String userId;
    public String carrier;
    public String region;
    /** First key of the CDR exchange; the gateway hands out the next ones. */
    public String sessionToken;
    public String accountToken;
    public String accountRegion;
    /** Set when the meter may start querying the counters. */
    public volatile boolean stopRequested;
    public long totalTxKb;
    public long totalRxKb;
    public double gigaRate;
    public double gigaQuota;
    public String sessionId;
    public String deviceModel;
    public String appVersion;
    public String osVersion;
    public int customerType;

    public static AppSession get() {
        return session;
    }
}
