package com.bradania.android.sdk.Public;

/**
 * An error or warning of a Wi-Fi speed test: 1 no samples, 2 not on Wi-Fi, 3 exception, 4
 * interrupted, 5 unstable, 6 slow and 7 congested Wi-Fi.
 */
public class WifiSpeedTestError {
    public final int code;
    public final String details;

    public WifiSpeedTestError(int code) {
        this(code, null);
    }

    public WifiSpeedTestError(int code, String details) {
        this.code = code;
        this.details = details;
    }

    public String getMessage() {
        String[] texts = {"", "No samples", "Wi-Fi is not connected", "Test error", "Test interrupted",
                "Your wi-fi is unstable at the moment", "Your wi-fi is slower than your internet",
                "Your wi-fi is congested"};
        String text = code > 0 && code < texts.length ? texts[code] : "Error " + code;
        return details == null ? text : text + ": " + details;
    }
}
