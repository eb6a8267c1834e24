package com.bradania.android.sdk.Public;

/** Hears whether a connection-issue report (BradaniaSDK.reportConnectionIssue) reached the server. */
public interface IReportConnectionIssue {
    void onSuccess();

    void onError(String error);
}
