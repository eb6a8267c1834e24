package app.probe;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import data.PageLoadResult;

/**
 * State of one page load: what ProbeWebViewClient records and ProbeJsBridge reports.
 */
public final class CellScanResult {
    public long startTime;
    public boolean includeErrors;
    public boolean includeDomains;
    public boolean includeUrls;
    public final List<String> errors = new ArrayList<>();
    public final HashSet<String> domains = new HashSet<>();
    public final List<String> urls = new ArrayList<>();
    public String visitedHistory = "";
    public String userAgent;
    public PageLoadResult resultHolder;
    public WebView webView;
}
