package com.bradania.android.sdk.Public;

/**
 * Events of an internet speed test, called on the main thread in the order the stages run.
 */
public interface SpeedTestListener {
    void onTestStarted();

    void onFindingBestServerStarted();

    void onFetchServerFailed(int code);

    void onPingStarted();

    void onPingFinished(int ping, int jitter);

    void onDownloadTestStarted();

    void onDownloadTestProgress(int progress, double speedMbps, double transferredMb);

    void onDownloadTestFinished(double speedMbps);

    void onUploadTestStarted();

    void onUploadTestProgress(int progress, double speedMbps, double transferredMb);

    void onUploadTestFinished(double speedMbps);

    void onTestFinished(SpeedTestResult result);

    void onTestInterrupted(String message);

    void onTestFatalError(String message);

    void onTestWarning(String message);

    interface GetBestServer {
        void getBestServerCallback(Server server);
    }
}
