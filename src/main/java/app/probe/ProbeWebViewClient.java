/*
 * Fills the shared CellScanResult from WebView callbacks while the probe page loads. Started and
 * history URLs are appended to visitedHistory; each loaded resource adds its URL to urls and its
 * host to domains. Request and HTTP failures go to errors. When a page finishes and its URL is
 * already recorded, a script is injected that reads the Navigation Timing data and hands it to
 * window.SPEEDCHECKEROBJECT.SetResult. The interception overrides and the legacy error override
 * only defer to the base class.
 */
package app.probe;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradania.android.sdk.Public.EDebug;

public final class ProbeWebViewClient extends WebViewClient {

    /**
     * SetResult reads urls, domains and errors from its own CellScanResult, so that must be this
     * same instance for the collected data to reach the result.
     */
    public final CellScanResult probe;

    public ProbeWebViewClient(CellScanResult probe) {
        super();
        this.probe = probe;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        EDebug.l("ProbeWebView::doUpdateVisitedHistory:" + url);
        // visitedHistory is one growing string with "<URL>" before each entry; this callback and
        // onPageStarted both append, so a URL can appear twice.
        samProbeCs.visitedHistory += "<URL>" + url;
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onPageFinished(view, url);
        EDebug.l("ProbeWebView::onPageFinished:" + url);
        // contains is a substring test, so any recorded URL containing this one also matches. The
        // script builds "|name=value" millisecond spans, mostly from navigationStart, e.g.
        // navigationStart 1000 and responseStart 1120 give "|TTFB=120". Spans whose end mark is
        // still 0 are skipped, and DNS is included only above 5 ms. SetResult is called only once
        // domContentLoadedEventEnd or loadEventEnd is set, and never when the Performance API is
        // missing.
        if (samProbeCs.visitedHistory.contains(url)) {
            // Collects Navigation Timing values and reports them through SPEEDCHECKEROBJECT.SetResult
            view.loadUrl("javascript:" + "(function() {" +
                            "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) " +
                            "return '|ERROR:Performance API is not supported';" +
                            "var result = '';" +
                            "var timing = window.performance.timing;" +

                            "try{ var PNT = performance.getEntriesByType('navigation')[0].toJSON(); " +
                            "result += '|PNT=[PNT_START]' + JSON.stringify(PNT) + '[PNT_END]'; }" +
                            "catch{}" +

                            "if ((timing.domainLookupEnd-timing.domainLookupStart>5)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);" +

                            "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);" +

                            "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);" +

                            "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);" +
                            "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);" +

                            "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);" +

                            "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);" +

                            "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);" +

                            "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);" +

                            "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);" +

                            "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);" +
                            "return result;" + "})();void(0);");
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onPageStarted(view, url, favicon);
        // Recording the URL at start is what lets the same page pass the visitedHistory check in
        // onPageFinished.
        samProbeCs.visitedHistory += "<URL>" + url;
        EDebug.l("ProbeWebView::onPageStarted:" + url);
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onLoadResource(view, url);
        EDebug.l("ProbeWebView::onLoadResource:" + url);
        samProbeCs.urls.add(url);
        // domains is a HashSet, so each host is kept once however many resources it serves; a null
        // host is kept too and skipped later by SetResult.
        samProbeCs.domains.add(Uri.parse(url).getHost());
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onReceivedError(view, request, error);
        // Entries take the form "url#description"; SetResult joins them with "^".
        samProbeCs.errors.add(request.getUrl().toString() + "#" + error.getDescription());
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onReceivedHttpError(view, request, errorResponse);
        samProbeCs.errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        // The base class returns null, so the WebView fetches every resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        System.currentTimeMillis();
        CellScanResult samProbeCs = this.probe;
        samProbeCs.getClass();
        return super.shouldInterceptRequest(view, url);
    }
}
