package com.bradania.android.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfig;
import app.probe.ProbeJsBridge;
import state.ServiceState;
import videopage.VideoTestPage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = YouTubeTestTest.PageWebView.class)
public class YouTubeTestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    /**
     * The device's WebView (the renderer is not rebuilt): loads the page and each source it names
     * over HTTP, calling the WebViewClient as a WebView does. For the navigation-timing script that
     * ProbeWebViewClient injects it makes the SetResult call that script makes,
     * with the times measured here; the YouTube test's own packed script is not run.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject
        WebView view;
        private long start, responseStart, responseEnd, loadEnd;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            WebViewClient client = getWebViewClient();
            if (url.startsWith("javascript:")) {
                // a page that failed to load has no timing to report
                if (loadEnd > 0 && url.contains("SPEEDCHECKEROBJECT.SetResult")) {
                    ((ProbeJsBridge) getJavascriptInterface("SPEEDCHECKEROBJECT")).SetResult("|TTFB=" + (responseStart - start)
                            + "|contentDownload=" + (responseEnd - responseStart) + "|loadEventEnd=" + (loadEnd - start));
                }
                return;
            }
            client.onPageStarted(view, url, null);
            try {
                start = System.currentTimeMillis();
                String page = new String(fetch(url), UTF_8);
                responseEnd = System.currentTimeMillis();
                Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(page);
                while (src.find()) fetch(new URL(new URL(url), src.group(1)).toString());
                loadEnd = System.currentTimeMillis();
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
            client.onPageFinished(view, url);
        }

        private byte[] fetch(String url) throws IOException {
            getWebViewClient().onLoadResource(view, url);
            if (!"127.0.0.1".equals(new URL(url).getHost())) throw new IOException("only loopback here: " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                if (responseStart == 0) responseStart = System.currentTimeMillis();
                return in.readAllBytes();
            } finally {
                connection.disconnect();
            }
        }
    }

    private Object runTest(String url) throws InterruptedException {
        AppConfig.getInstance(context).youtubeTestUrl = url;
        BradaniaSDK.startYoutubeTest(context, new YouTubeTestListener() {
            @Override
            public void onResult(YouTubeTestResult result) {
                heard.add(result);
            }

            @Override
            public void onError(String error) {
                heard.add(error);
            }
        });
        while (heard.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // one YouTube test at a time: the next starts once this one's thread has ended
        ServiceState.youtubeThread.join(10000);
        return heard.get(0);
    }

    @Test(timeout = 90000)
    public void theVideoPageOnLoopbackIsTimedIntoTheResult() throws Exception {
        VideoTestPage page = new VideoTestPage(0);
        try {
            Object outcome = runTest(page.url("kTJczUoc26U"));
            assertTrue(String.valueOf(outcome), outcome instanceof YouTubeTestResult);
            YouTubeTestResult result = (YouTubeTestResult) outcome;
            System.out.println("YouTube test: " + result);
            assertEquals(Arrays.asList("/YoutubeVideoTestAndroid.html?v=kTJczUoc26U", "/video/kTJczUoc26U"), page.served);
            assertEquals(page.url("kTJczUoc26U"), result.getValue("URL"));
            assertEquals("127.0.0.1:127.0.0.1", result.getValue("domains"));
            long ttfb = Long.parseLong(result.getValue("TTFB"));
            long loaded = Long.parseLong(result.getValue("loadEventEnd"));
            assertTrue(result.toString(), ttfb <= loaded && loaded <= Long.parseLong(result.getValue("fullyLoaded")));
        } finally {
            page.stop();
        }
    }

    @Test(timeout = 90000)
    public void anUnreachablePageGoesToOnError() throws Exception {
        VideoTestPage page = new VideoTestPage(0);
        String url = page.url("kTJczUoc26U");
        page.stop();
        assertEquals("Error during the test", runTest(url));
    }
}
