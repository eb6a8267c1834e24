package com.bradania.android.sdk.Public;

/**
 * Events of a Wi-Fi speed test, called on the main thread.
 */
public interface WifiSpeedTestListener {
    void onTestStarted();

    void onPingStarted();

    void onPingFinished(Integer ping);

    void onTestProgress(int progress, double speedMbps, double transferredMb);

    void onTestFinished(WifiSpeedTestResult result);

    void onTestInterrupted(WifiSpeedTestError error);

    void onTestFatalError(WifiSpeedTestError error);

    void onTestWarning(WifiSpeedTestError error);
}
