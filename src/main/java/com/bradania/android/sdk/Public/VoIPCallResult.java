package com.bradania.android.sdk.Public;

/**
 * Outcome of one call attempt of a VoIP test: SIP call set-up time (ms), the RTP figures of both
 * directions and the errors met.
 */
public final class VoIPCallResult {

    public enum VoIPCallResultState { OK, ERROR, TIMEOUT }

    public int id;
    public long callSetupTime;
    public RtpResult downloadRtpResult;
    public RtpResult uploadRtpResult;
    public String errorMessages = "";
    public VoIPCallResultState resultState;

    public void setId(int id) {
        this.id = id;
    }

    public void setCallSetupTime(long callSetupTime) {
        this.callSetupTime = callSetupTime;
    }

    public void setDownloadRtpResult(RtpResult downloadRtpResult) {
        this.downloadRtpResult = downloadRtpResult;
    }

    public void setUploadRtpResult(RtpResult uploadRtpResult) {
        this.uploadRtpResult = uploadRtpResult;
    }

    public void appendErrorMessages(String message) {
        errorMessages += message;
    }

    public void setResultState(VoIPCallResultState resultState) {
        this.resultState = resultState;
    }
}
