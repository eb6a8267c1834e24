package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.YouTubeTestResult;

/**
 * Receives the outcome of BradaniaSDK.startYoutubeTest: exactly one of the two calls.
 */
public interface YouTubeTestListener {
    void onResult(YouTubeTestResult result);

    void onError(String error);
}
