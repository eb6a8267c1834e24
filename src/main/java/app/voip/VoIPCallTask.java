/*
 * Holds the settings for a series of VoIP test calls, read from a Bundle with a default for each
 * missing value, and runs them. execute starts each attempt on its own thread with a fresh latch
 * and waits for it before starting the next, so attempts overlap only when one times out. Attempt
 * threads update setupSuccessCount and completionSuccessCount directly, and execute copies them
 * into the task result after the loop. The static helpers send and receive single UDP datagrams
 * and run the RTP test for VoIPCallAttempt.
 */
package app.voip;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;

import eb.SipUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rtp.RtpTester;

public final class VoIPCallTask {
    public final String serverAddress;
    public final int sipPort;
    public final int rtpPort;
    public final long sipTimeout;
    public final long rtpTimeout;
    public final int callAttemptCount;
    public final long callDurationMs;
    public final PayloadType payloadType;
    public final String toHeader;
    public final String fromHeader;
    public final String viaHeader;
    /**
     * Incremented by attempt threads and reset only in the constructor, so a second execute call
     * on the same task adds to the earlier totals.
     */
    public int setupSuccessCount;

    public int completionSuccessCount;

    public VoIPCallTask(Bundle bundle) {
        this.setupSuccessCount = 0;
        this.completionSuccessCount = 0;
        // A missing server address becomes an empty string, not null.
        String paramServerAddress = bundle.getString("server_address", null);
        this.serverAddress = paramServerAddress == null ? "" : paramServerAddress;
        String paramSipPort = bundle.getString("", null);
        // Defaults are SIP port 50002 here and RTP port 50001 below; a value that is not a number
        // makes parseInt throw NumberFormatException out of the constructor.
        this.sipPort = paramSipPort != null ? Integer.parseInt(paramSipPort) : 50002;
        String paramRtpPort = bundle.getString("", null);
        this.rtpPort = paramRtpPort != null ? Integer.parseInt(paramRtpPort) : 50001;
        String paramSipTimeout = bundle.getString("", null);
        // Timeouts are in milliseconds, and each defaults to 10000.
        this.sipTimeout = paramSipTimeout != null ? Long.parseLong(paramSipTimeout) : 10000L;
        String paramRtpTimeout = bundle.getString("", null);
        this.rtpTimeout = paramRtpTimeout != null ? Long.parseLong(paramRtpTimeout) : 10000L;
        String paramCallAttemptCount = bundle.getString("count");
        // With a count of 0, the loop in execute never runs, and progress goes straight from 0 to
        // 100 with an empty result list.
        this.callAttemptCount = paramCallAttemptCount != null ? Integer.parseInt(paramCallAttemptCount) : 3;
        String paramCallDuration = bundle.getString("call_duration_ms");
        this.callDurationMs = paramCallDuration != null ? Long.parseLong(paramCallDuration) : 2000L;
        String paramPayloadType = bundle.getString("param_payload_type_value");
        this.payloadType = PayloadType.getByCodecValue(paramPayloadType != null ? Integer.parseInt(paramPayloadType) : SipUtils.defaultCodecValue);

        String paramToHeader = bundle.getString("");
        // When no header is supplied, one random number is used twice to build it.
        if (paramToHeader == null) {
            String phoneNumber = SipUtils.randomNumber();
            paramToHeader = phoneNumber + "" + phoneNumber + "@home>";
        }
        this.toHeader = paramToHeader;

        String paramFromHeader = bundle.getString("from");
        if (paramFromHeader == null) {
            String phoneNumber = SipUtils.randomNumber();
            paramFromHeader = phoneNumber + "" + phoneNumber + "@home>";
        }
        this.fromHeader = paramFromHeader;

        String paramViaHeader = bundle.getString("via");
        if (paramViaHeader == null) {
            // For example, sipPort 50002 gives a value ending in .domain:50002.
            paramViaHeader = "SIP/2.0/UDP random." + SipUtils.randomNumber() + ".domain:" + this.sipPort;
        }
        this.viaHeader = paramViaHeader;
    }

    /**
     * Reads one datagram into a 1024-byte buffer, so a longer datagram is cut off. trim also
     * strips the zero bytes left in the unused part of the buffer, because trim treats them as
     * whitespace. Any failure, including the socket timeout, is logged and returns null.
     */
    public static String receiveMessage(DatagramSocket socket) {
        String data = null;
        try {
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            data = new String(packet.getData()).trim();
        } catch (Exception e) {
            EDebug.l(e);
        }
        return data;
    }

    public static HashMap runRtpTest(VoIPCallTask voIPCallTask, long callDurationMs, PayloadType payloadType, String serverAddress) {
        HashMap results = new HashMap<>();
        try {
            RtpTester tester = new RtpTester();
            tester.running = false;
            tester.gson = new GsonBuilder().setPrettyPrinting().create();
            tester.results = new HashMap<>();
            InetAddress serverInet = InetAddress.getByName(serverAddress);
            int srcPortNumber = new Random().nextInt(Integer.MAX_VALUE);
            tester.runTest(serverInet, voIPCallTask.rtpPort, payloadType, srcPortNumber, callDurationMs, voIPCallTask.rtpTimeout);
            // results becomes the tester's own map. If anything above throws, the local empty map
            // is returned with only an ERROR entry holding the exception message.
            results = (HashMap) tester.results;
        } catch (Exception e) {
            results.put("ERROR", e.getMessage());
            EDebug.l(e);
        }
        return results;
    }

    /**
     * Encodes with the platform default charset; send errors are only logged, so callers notice
     * them only as missing replies.
     */
    public static void sendMessage(DatagramSocket socket, InetAddress serverAddress, int port, String message) {
        EDebug.l("VoIPCallTask::sendMessage -> " + message);
        try {
            byte[] messageBytes = message.getBytes();
            DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, serverAddress, port);
            socket.send(packet);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public VoIPCallTaskResult execute(VoIPCallTaskListener listener) {
        VoIPCallTaskResult result = new VoIPCallTaskResult();
        VoIPCallTaskResult taskResult = result;
        long sipTimeout = this.sipTimeout;
        int callAttemptCount = this.callAttemptCount;
        try {
            result.setTaskCallAttemptCount(callAttemptCount);
            result.setTaskCallDuration(this.callDurationMs);
            result.setTaskRtpTimeout(this.rtpTimeout);
            result.setTaskSipTimeout(sipTimeout);
            result.setTaskPayloadType(this.payloadType);
            ArrayList<VoIPCallResult> resultList = new ArrayList<>();
            listener.onProgress(0);
            // Attempts run one after another, each with its own result carrying id i and a fresh
            // latch of count 1.
            for (int i = 0; i < callAttemptCount; i++) {
                VoIPCallResult attemptResult = new VoIPCallResult();
                attemptResult.setId(i);
                CountDownLatch latch = new CountDownLatch(1);
                VoIPCallAttempt attemptTask = new VoIPCallAttempt(this, attemptResult, latch);
                new Thread(attemptTask).start();
                // the attempt's SIP exchange, then the call and its RTP streams
                if (!latch.await(sipTimeout + this.callDurationMs + this.rtpTimeout, TimeUnit.MILLISECONDS)) {
                    // The attempt thread is not stopped here, so it can still write to
                    // attemptResult and the shared counters after being marked TIMEOUT.
                    attemptResult.setResultState(VoIPCallResult.VoIPCallResultState.TIMEOUT);
                }
                resultList.add(attemptResult);

                // For 3 attempts this gives 33, then 66, then 100; the 100 is held back in the
                // loop and sent once after it.
                int progress = (int) (((i + 1.0f) / ((float) callAttemptCount)) * 100.0f);
                if (progress < 100) {
                    listener.onProgress(progress);
                }
            }
            // Read after the loop, so the counts include increments from any timed-out thread that
            // finished before this point.
            taskResult.setCallCompletionSuccessCount(this.completionSuccessCount);
            taskResult.setCallSetupSuccessCount(this.setupSuccessCount);
            taskResult.setCallResultList(new ArrayList<>(resultList));
            listener.onProgress(100);
            listener.onResult(taskResult);
        } catch (Exception th) {
            EDebug.l(th);
        }
        return result;
    }
}
