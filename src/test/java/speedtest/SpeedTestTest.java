package speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.AppConfig;
import speedtestserver.SpeedTestServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SpeedTestServer server;
    private final List<String> calls = new ArrayList<>();
    private SpeedTestResult result;
    private double downloadFinished;
    private double uploadFinished;
    private int failedCode;

    private String serversUrl;
    private String logsServerUrl;

    @Before
    public void setUp() throws Exception {
        server = new SpeedTestServer();
        SpeedTestServer.trustOnThisMachine();
        AppConfig config = AppConfig.getInstance(context);
        serversUrl = config.serversUrl;
        logsServerUrl = config.logsServerUrl;
        config.serversUrl = server.url("http") + "/servers";
        config.logsServerUrl = server.url("http");
        SpeedTestStarter.listener = new Recorder();
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.getInstance(context).serversUrl = serversUrl;
        AppConfig.getInstance(context).logsServerUrl = logsServerUrl;
        server.close();
    }

    private SpeedTestOptions shortTest(int type) {
        return new SpeedTestOptions().setThreadsCount(2, 2).setTestTimeMs(1500, 1500).setSpeedTestType(type);
    }

    /** Runs the main looper until done holds or 30 s have passed. */
    private void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void await(String lastCall) throws InterruptedException {
        runMainLooperUntil(() -> calls.contains(lastCall));
        assertTrue(calls.toString(), calls.contains(lastCall));
    }

    @Test
    public void wholeTestWithEachUploadKindReportsWhatTheStandInServed() throws Exception {
        List<String> testIds = new ArrayList<>();
        for (int type = 0; type <= 2; type++) {
            calls.clear();
            SpeedTestStarter.start(context, null, shortTest(type));
            await("finished");
            // the stages in their order, progress in between
            List<String> stages = new ArrayList<>(calls);
            stages.removeIf(c -> c.endsWith("Progress"));
            assertEquals("type " + type, List.of("started", "findingServer", "pingStarted", "pingFinished",
                    "downloadStarted", "downloadFinished", "uploadStarted", "uploadFinished", "finished"), stages);
            assertTrue(calls.indexOf("downloadProgress") > calls.indexOf("downloadStarted"));
            assertTrue(calls.indexOf("uploadProgress") > calls.indexOf("uploadStarted"));
            assertEquals(downloadFinished, result.getDownloadSpeed(), downloadFinished * 1e-6);
            assertEquals(uploadFinished, result.getUploadSpeed(), uploadFinished * 1e-6);
            assertTrue(result.getDownloadSpeed() > 0 && result.getUploadSpeed() > 0);
            assertTrue(result.getDownloadTransferredMb() > 0 && result.getUploadTransferredMb() > 0);
            assertEquals("127.0.0.1:" + server.port, result.getServer().Domain);
            testIds.add(result.getTestUUID());
        }
        // the result is posted to the log collector
        runMainLooperUntil(() -> server.logs.stream().anyMatch(log -> log.contains(testIds.get(0))));
        assertTrue(server.logs.stream().anyMatch(log -> log.contains(testIds.get(0))));
    }

    @Test
    public void aGivenServerIsKeptAndGetsTheUserAddressFromTheList() throws Exception {
        Server given = new Server();
        given.Id = 0;
        given.Domain = "127.0.0.1:" + server.port;
        given.CustomDownloadURL = server.url("https") + "/custom/image31.jpg";
        given.CustomUploadURL = server.url("https") + "/custom/upload.php";
        SpeedTestStarter.start(context, given, shortTest(0));
        await("finished");
        assertEquals(given, result.getServer());
        assertEquals("127.0.0.1", result.UserIP);
    }

    @Test
    public void interruptEndsTheTestWithoutAResult() throws Exception {
        SpeedTestStarter.start(context, null, shortTest(0));
        SpeedTestStarter.currentRunner.stopRequested = true;
        await("interrupted");
        assertTrue(!calls.contains("downloadStarted") && result == null);
    }

    @Test
    public void amongSeveralServersOneThatAnswersNoPingIsNotChosen() throws Exception {
        // "127.0.0.1:port" answers no ping, so no server of the list qualifies
        server.servers = 2;
        SpeedTestStarter.start(context, null, shortTest(0));
        await("fetchServerFailed");
        assertEquals(12, failedCode);
    }

    @Test
    public void aServerListThatFailsIsReported() throws Exception {
        AppConfig.getInstance(context).serversUrl = "https://127.0.0.1:1/servers";
        SpeedTestStarter.start(context, null, shortTest(0));
        await("fetchServerFailed");
        assertEquals(12, failedCode);
        assertTrue(!calls.contains("pingStarted"));

        calls.clear(); // a list that holds no server
        AppConfig.getInstance(context).serversUrl = server.url("http") + "/servers";
        server.servers = 0;
        SpeedTestStarter.start(context, null, shortTest(0));
        await("fetchServerFailed");
        assertEquals(17, failedCode);
    }

    private class Recorder implements SpeedTestListener {
        public void onTestStarted() { calls.add("started"); }
        public void onFindingBestServerStarted() { calls.add("findingServer"); }
        public void onFetchServerFailed(int code) { failedCode = code; calls.add("fetchServerFailed"); }
        public void onPingStarted() { calls.add("pingStarted"); }
        public void onPingFinished(int ping, int jitter) { calls.add("pingFinished"); }
        public void onDownloadTestStarted() { calls.add("downloadStarted"); }
        public void onDownloadTestProgress(int p, double s, double mb) { calls.add("downloadProgress"); }
        public void onDownloadTestFinished(double speed) { downloadFinished = speed; calls.add("downloadFinished"); }
        public void onUploadTestStarted() { calls.add("uploadStarted"); }
        public void onUploadTestProgress(int p, double s, double mb) { calls.add("uploadProgress"); }
        public void onUploadTestFinished(double speed) { uploadFinished = speed; calls.add("uploadFinished"); }
        public void onTestFinished(SpeedTestResult r) { result = r; calls.add("finished"); }
        public void onTestInterrupted(String message) { calls.add("interrupted"); }
        public void onTestFatalError(String message) { calls.add("fatal"); }
        public void onTestWarning(String message) { }
    }
}
