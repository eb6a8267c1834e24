package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/**
 * Result of a VoIP test: its settings, how many calls were set up and completed, and each call.
 */
public final class VoIPCallTaskResult {
    public int taskCallAttemptCount;
    public long taskCallDuration;
    public long taskRtpTimeout;
    public long taskSipTimeout;
    public PayloadType taskPayloadType;
    public int callCompletionSuccessCount;
    public int callSetupSuccessCount;
    public ArrayList<VoIPCallResult> callResultList;

    public void setTaskCallAttemptCount(int taskCallAttemptCount) {
        this.taskCallAttemptCount = taskCallAttemptCount;
    }

    public void setTaskCallDuration(long taskCallDuration) {
        this.taskCallDuration = taskCallDuration;
    }

    public void setTaskRtpTimeout(long taskRtpTimeout) {
        this.taskRtpTimeout = taskRtpTimeout;
    }

    public void setTaskSipTimeout(long taskSipTimeout) {
        this.taskSipTimeout = taskSipTimeout;
    }

    public void setTaskPayloadType(PayloadType taskPayloadType) {
        this.taskPayloadType = taskPayloadType;
    }

    public void setCallCompletionSuccessCount(int callCompletionSuccessCount) {
        this.callCompletionSuccessCount = callCompletionSuccessCount;
    }

    public void setCallSetupSuccessCount(int callSetupSuccessCount) {
        this.callSetupSuccessCount = callSetupSuccessCount;
    }

    public void setCallResultList(ArrayList<VoIPCallResult> callResultList) {
        this.callResultList = callResultList;
    }
}
