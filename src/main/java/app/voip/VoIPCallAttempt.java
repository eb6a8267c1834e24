/*
 * Runs one test call against a SIP server over UDP and records its outcome in a VoIPCallResult.
 * run sends INVITE and requires TRYING, RINGING and OK replies in that order, timing setup up to
 * RINGING. It then runs the RTP test for the call duration, sends BYE and requires a final OK.
 * Setup and completion successes are counted in the shared VoIPCallTask. The latch is counted down
 * whenever run ends, and VoIPCallTask.execute waits on it before starting the next attempt.
 */
package app.voip;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.VoIPCallResult;

import eb.SipMessage;
import eb.SipMethod;
import eb.SipStatus;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.bradania.BradaNiaUtils;

public final class VoIPCallAttempt implements Runnable {
    /**
     * The owning task: it supplies addresses, ports, timeouts and headers, and holds the success
     * counters this attempt increments.
     */
    public final VoIPCallTask config;
    /**
     * Filled in by run; execute may also mark it TIMEOUT if the latch wait expires first.
     */
    public final VoIPCallResult result;
    public final CountDownLatch latch;

    public VoIPCallAttempt(VoIPCallTask config, VoIPCallResult result, CountDownLatch latch) {
        this.config = config;
        this.result = result;
        this.latch = latch;
    }
    @Override
    public void run() {
        try {
            String serverAddress = this.config.serverAddress;
            int sipPort = this.config.sipPort;
            SipMessage responseOk;
            SipMessage responseOkBeforeCall;
            String viaValue = this.config.viaHeader;
            String toValue = this.config.toHeader;
            String fromValue = this.config.fromHeader;
            try {
                InetAddress address = InetAddress.getByName(serverAddress);
                DatagramSocket socket = new DatagramSocket();
                // Each receive waits at most sipTimeout ms. On a timeout, receiveMessage logs and
                // returns null, and the status checks below turn that into a failed attempt.
                socket.setSoTimeout((int) this.config.sipTimeout);
                // Taken just before INVITE, so the setup time spans INVITE to RINGING; for
                // example, a start of 1000 and RINGING at 1350 record 350 ms.
                Long timeStart = Long.valueOf(System.currentTimeMillis());

                //
                // send initial INVITE request to the server to start the call
                //
                SipMessage inviteMessage = new SipMessage(SipMethod.INVITE, 0);
                ((Map) inviteMessage.headers).put("FROM", fromValue);
                ((Map) inviteMessage.headers).put("", toValue);
                ((Map) inviteMessage.headers).put("VIA", viaValue);
                // sendMessage only logs send errors, so a lost INVITE shows up as a missing TRYING
                // reply.
                VoIPCallTask.sendMessage(socket, address, sipPort, inviteMessage.serialize());

                //
                // server should respond with the TRYING. If not we fail this attempt
                //
                SipMessage responseTrying = BradaNiaUtils.parseSipResponse(VoIPCallTask.receiveMessage(socket));
                EDebug.l("VoIPCallTask::SIP response #1: " + responseTrying);
                // The null test covers a receive timeout or a null from parseSipResponse; any
                // other status, such as RINGING arriving first, also fails.
                if (responseTrying == null || !SipStatus.TRYING.equals((SipStatus) responseTrying.status)) {
                    throw new Exception("responseTrying == null OR not Trying");
                }

                //
                // wait for the RINGING response. If not we fail this attempt
                //
                SipMessage responseRinging = BradaNiaUtils.parseSipResponse(VoIPCallTask.receiveMessage(socket));
                EDebug.l("VoIPCallTask::SIP response #2: " + responseRinging);
                if (responseRinging == null || !SipStatus.RINGING.equals((SipStatus) responseRinging.status)) {
                    throw new Exception("responseRinging == null OR not Ringing");
                }
                this.result.setCallSetupTime(System.currentTimeMillis() - timeStart.longValue());
                //
                // after receiving 180 Ringing, here call session between client and server is
                // supposed to be established, expected OK 200
                //
                responseOkBeforeCall = BradaNiaUtils.parseSipResponse(VoIPCallTask.receiveMessage(socket));
                EDebug.l("VoIPCallTask::SIP response #3: " + responseOkBeforeCall);
                //
                // if successful, run the RTP test (download and upload) for the configured
                // call duration
                //
                if (responseOkBeforeCall == null || !SipStatus.OK.equals((SipStatus) responseOkBeforeCall.status)) {
                    throw new Exception("responseOkBeforeCall == null OR not OkBeforeCall");
                }

                // Counted as soon as this OK arrives, so an attempt that later fails during RTP or
                // BYE still counts as a setup success.
                this.config.setupSuccessCount++;
                // runRtpTest catches its own errors into an ERROR entry, so an RTP failure does
                // not skip the BYE below.
                HashMap rtpResultMap = VoIPCallTask.runRtpTest(this.config, this.config.callDurationMs, this.config.payloadType, this.config.serverAddress);

                if (rtpResultMap.containsKey("")) {
                    this.result.setDownloadRtpResult((RtpResult) rtpResultMap.get(""));
                }
                if (rtpResultMap.containsKey("")) {
                    this.result.setUploadRtpResult((RtpResult) rtpResultMap.get(""));
                }
                if (rtpResultMap.containsKey("ERROR")) {
                    // The trailing | keeps several appended messages apart in one string.
                    this.result.appendErrorMessages(rtpResultMap.get("ERROR") + "|");
                }

                //
                // now we are ready to send BYE request to terminate the call session
                //
                SipMessage m2 = new SipMessage(SipMethod.BYE, 0);
                ((Map) m2.headers).put("FROM", fromValue);
                ((Map) m2.headers).put("", toValue);
                ((Map) m2.headers).put("VIA", viaValue);
                // The BYE reuses the same socket and headers as the INVITE.
                VoIPCallTask.sendMessage(socket, address, sipPort, m2.serialize());
                responseOk = BradaNiaUtils.parseSipResponse(VoIPCallTask.receiveMessage(socket));
                EDebug.l("VoIPCallTask::SIP response #4: " + responseOk);
                //
                // finally, after receiving OK 200, we increment the task's completion counter
                // and mark this attempt result as OK
                //
                if (responseOk == null || !SipStatus.OK.equals((SipStatus) responseOk.status)) {
                    throw new Exception("responseOk == null OR not Ok");
                }
                // Reached only after the BYE is answered with OK.
                this.config.completionSuccessCount++;
                this.result.setResultState(VoIPCallResult.VoIPCallResultState.OK);
            } catch (Exception e) {
                EDebug.l(e);
                // A null exception message is appended as the text null.
                this.result.appendErrorMessages(e.getMessage() + "|");
                this.result.setResultState(VoIPCallResult.VoIPCallResultState.ERROR);
            }
        } finally {
            // Runs however the inner block ends, so execute is released as soon as the attempt
            // stops instead of waiting out the full timeout.
            this.latch.countDown();
        }
    }
}
