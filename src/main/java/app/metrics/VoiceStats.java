/*
 * Voice call statistics for one subscription: event counters, durations, running minimums and
 * call-state tracking fields. The constructor sets the counters to zero and the minimums to
 * Integer.MAX_VALUE, so the first real value replaces them. It also sets the call state to idle
 * and uses -1 for times not yet recorded. hasData reports whether the exported counters add up to
 * more than zero.
 */
package app.metrics;

import android.telephony.TelephonyManager;

public final class VoiceStats implements BlockData {
    /**
     * volatile so a minimum written on one thread is visible on the others.
     */
    public volatile int minSignalLevel;
    public volatile int minQualityLevel;
    public volatile int minDelay;
    public volatile int minJitter;
    public volatile int minLatency;

    public int offhookCounter;
    public int mocCount;
    public int mocDuration;
    public int mtcCount;
    public int mtcDuration;
    public int cdrCountGsm;
    public int cdrCount3g;
    public int cdrCountLte;
    public int badMosCountGsm;
    public int badMosCount3g;
    public int badMosCountLte;
    public int campedLteTotal;

    public volatile boolean stopped;

    public int callState;
    public boolean mtcInProgress, mocInProgress;

    /**
     * -1 means no time has been recorded yet.
     */
    public long callStartTime;
    public long callEndTime;
    public long lastStateTime;
    public long minMtcDuration;
    public long minMocDuration;
    public long minCallDuration;
    public long minGapDuration;
    public long minSetupDuration;
    public int retryCount;
    public int failureCount;
    public boolean callActive;

    public VoiceStats() {
        this.offhookCounter = 0;
        this.mocCount = 0;
        this.mocDuration = 0;
        this.mtcCount = 0;
        this.mtcDuration = 0;
        this.cdrCountGsm = 0;
        this.cdrCount3g = 0;
        this.cdrCountLte = 0;
        this.badMosCountGsm = 0;
        this.badMosCount3g = 0;
        this.badMosCountLte = 0;
        this.campedLteTotal = 0;
        this.stopped = false;
        this.minSignalLevel = Integer.MAX_VALUE;
        this.minQualityLevel = Integer.MAX_VALUE;
        this.minDelay = Integer.MAX_VALUE;
        this.minJitter = Integer.MAX_VALUE;
        this.minLatency = Integer.MAX_VALUE;
        this.callState = TelephonyManager.CALL_STATE_IDLE;

        this.callStartTime = -1L;
        this.callEndTime = -1L;
        this.lastStateTime = -1L;
        this.callActive = false;
        this.mtcInProgress = false;
        this.mocInProgress = false;
        // These long minimums start at Integer.MAX_VALUE widened to long, so any duration up to
        // that value replaces them.
        this.minMtcDuration = 2147483647L;
        this.minMocDuration = 2147483647L;
        this.minCallDuration = 2147483647L;
        this.minGapDuration = 2147483647L;
        this.minSetupDuration = 2147483647L;
        this.retryCount = 0;
        this.failureCount = 0;
    }

    @Override
    public boolean hasData() {
        // Adds the twelve exported counters as ints and checks that the total is positive. For
        // example, mocCount 1 with mocDuration 45 gives 46, so true; all zeros give false.
        // Minimums, timestamps, retries and failures are not included.
        return (int)(this.mtcCount +
                this.mocCount +
                this.mtcDuration +
                this.mocDuration +
                this.cdrCountGsm +
                this.campedLteTotal +
                this.cdrCount3g +
                this.cdrCountLte +
                this.badMosCountGsm +
                this.badMosCount3g +
                this.badMosCountLte +
                this.offhookCounter) > 0;
    }
}
