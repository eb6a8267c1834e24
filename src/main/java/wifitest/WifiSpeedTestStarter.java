package wifitest;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;

import speedtest2.WifiSpeedTest;

/**
 * Starts Wi-Fi speed tests for the public API, each on a new WifiSpeedTest.
 */
public final class WifiSpeedTestStarter {
    public static WifiSpeedTest currentTest;
    public static WifiSpeedTestListener listener;

    private WifiSpeedTestStarter() {
    }

    /**
     * weight is the number of MiB after which the test may end early (null: none), timeoutSec the
     * test's length (null: 10 s).
     */
    public static void startTest(Context context, Integer weight, Double timeoutSec) {
        WifiSpeedTest test = new WifiSpeedTest();
        test.totalMb = weight == null ? -1.0 : weight;
        test.testDurationMs = timeoutSec == null ? 10000 : (int) (timeoutSec * 1000);
        test.cachedSpeed = -1.0f;
        test.listener = listener;
        currentTest = test;
        test.startAsync(context);
    }
}
