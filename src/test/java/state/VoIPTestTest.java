package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import rtp.RtpTester;
import voipserver.VoIPTestServer;

@RunWith(RobolectricTestRunner.class)
public class VoIPTestTest {
    private final BlockingQueue<VoIPCallTaskResult> results = new ArrayBlockingQueue<>(1);
    private final IVoIPTestListener listener = new IVoIPTestListener() {
        @Override
        public void onResult(VoIPCallTaskResult result) {
            results.add(result);
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    private VoIPCallResult call() throws InterruptedException {
        ServiceState.startVoIPTest(RuntimeEnvironment.getApplication(), "127.0.0.1", 1000, 1, 5000,
                PayloadType.G723_2, listener);
        VoIPCallTaskResult result = results.poll(15, TimeUnit.SECONDS);
        assertEquals(1, result.callResultList.size());
        return result.callResultList.get(0);
    }

    @Test
    public void callReportsFiguresOfBothStreams() throws Exception {
        try (VoIPTestServer server = new VoIPTestServer(InetAddress.getByName("127.0.0.1"), 50001, 0, 20)) {
            VoIPCallResult call = call();
            assertEquals(call.errorMessages, VoIPCallResult.VoIPCallResultState.OK, call.resultState);
            for (RtpResult stream : new RtpResult[]{call.downloadRtpResult, call.uploadRtpResult}) {
                assertEquals(33, stream.numPackets);
                assertEquals(33, stream.receivedPackets);
                assertEquals(33, stream.maxSequential);
                assertTrue(stream.mos > 3 && stream.mos < 4.5);
            }
            assertTrue(call.downloadRtpResult.maxJitter > 0);
        }
    }

    @Test
    public void aLossyCallOutlastingTheSipTimeoutStillCompletes() throws Exception {
        // the lost packets keep the streams open for the whole RTP timeout, as long as the SIP one
        try (VoIPTestServer server = new VoIPTestServer(InetAddress.getByName("127.0.0.1"), 50001, 10, 0)) {
            VoIPCallResult call = call();
            assertEquals(call.errorMessages, VoIPCallResult.VoIPCallResultState.OK, call.resultState);
            assertEquals(30, call.downloadRtpResult.receivedPackets);
        }
    }

    @Test
    public void lostPacketsCountAndEndTheStreamAtTheTimeout() throws Exception {
        try (VoIPTestServer server = new VoIPTestServer(InetAddress.getByName("127.0.0.1"), 50001, 10, 0)) {
            RtpTester tester = new RtpTester();
            tester.gson = new Gson();
            tester.results = new HashMap<>();
            long start = System.currentTimeMillis();
            tester.runTest(InetAddress.getByName("127.0.0.1"), 50001, PayloadType.G723_2, 7, 1000, 2000);
            assertTrue(System.currentTimeMillis() - start >= 2000);
            for (RtpResult stream : tester.results.values()) {
                assertEquals(30, stream.receivedPackets);
                assertEquals(3, stream.minSequential);
                assertEquals(0, stream.outOfOrder);
            }
            assertEquals(2, tester.results.size());
            assertFalse(tester.rttValues.isEmpty());
            assertTrue(tester.rttValues.get(0) > 0);
        }
    }

    @Test
    public void hostThatNeverAnswersFailsTheCall() throws Exception {
        VoIPCallResult call = call();
        assertNotEquals(VoIPCallResult.VoIPCallResultState.OK, call.resultState);
        assertNull(call.downloadRtpResult);
    }
}
