package upnp;

import app.jobs.UpnpProbe;
import speedtest.SpeedTestRunner;

/**
 * Takes the router's WAN byte counter for one point of a speed test: stage 0 and 1 bracket the
 * download (bytes received, code 100), 2 and 3 the upload (bytes sent, code 200). The value goes
 * to the runner's trafficCounters; an unreadable one is noted in crossTrafficStatsErrors.
 */
public final class UpnpInternetStats implements UpnpProbe.Callback {
    public final SpeedTestRunner runner;
    public final int stageIndex;

    public UpnpInternetStats(SpeedTestRunner runner, int stageIndex) {
        this.runner = runner;
        this.stageIndex = stageIndex;
    }

    @Override
    public void onResult(int code, String value) {
        if (code != (stageIndex < 2 ? 100 : 200)) {
            return;
        }
        try {
            runner.trafficCounters[stageIndex] = Long.parseLong(value.trim());
        } catch (Exception e) {
            runner.crossTrafficStatsErrors += "[" + stageIndex + "]" + e.getMessage() + ";";
        }
    }
}
