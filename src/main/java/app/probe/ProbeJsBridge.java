/*
 * Turns the timing string reported by the injected page script into the final result for a probe,
 * together with what the WebView client collected on the shared CellScanResult. SetResult adds the
 * time elapsed since the probe started. It adds optional error, domain and URL sections, resolving
 * each domain through DNS. It packs the five strings into a Bundle and copies them into the
 * one-element arrays of the probe's PageLoadResult.
 */
package app.probe;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.bradania.android.sdk.Public.EDebug;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;

import data.PageLoadResult;

public final class ProbeJsBridge {

    public final CellScanResult probe;

    public ProbeJsBridge(CellScanResult probe) {
        this.probe = probe;
    }

    @JavascriptInterface
    public void SetResult(String res) {
        EDebug.l("SetResult:begin: %s", res);
        long l2 = System.currentTimeMillis();
        CellScanResult samProbeCf = this.probe;
        // Appends the total elapsed time, e.g. res "|TTFB=120" with startTime 1500 ms before now
        // gives "|TTFB=120|fullyLoaded=1500".
        String res_1 = res + "|fullyLoaded=" + (l2 - samProbeCf.startTime);
        // Errors appear only when includeErrors is on and at least one was collected; entries are
        // joined with "^", e.g. "|errors=a^b". Otherwise the section is "". res is reused because
        // its value is already kept in res_1.
        if ((samProbeCf.includeErrors && samProbeCf.errors.size() > 0) != false) {
            res = "|errors=".concat(TextUtils.join("^", samProbeCf.errors));
        } else res = "";
        String error1 = res;

        String domainTxt;
        if (samProbeCf.includeDomains) {
            StringBuilder builder = new StringBuilder("|domains=");
            HashSet domains = samProbeCf.domains;
            // Each domain with its resolved addresses: "domain:ip1,ip2#domain2:ip3"
            String ips = "";
            try {
                Iterator iterator = domains.iterator();
                ips = "";
                while (iterator.hasNext()) {
                    String domain = (String) iterator.next();
                    // getHost yields null for URLs without a host, and onLoadResource stores those
                    // too, so they are skipped here.
                    if (domain == null) continue;
                    try {
                        // One blocking lookup per domain; the addresses of a domain are joined
                        // with commas.
                        InetAddress[] allByName = InetAddress.getAllByName(domain);
                        String addresses = "";
                        for (int i = 0; i < allByName.length; i++) {
                            addresses = addresses + allByName[i].getHostAddress();
                            if (i < allByName.length - 1) {
                                addresses = addresses + ",";
                            }
                        }
                        if (!ips.isEmpty()) {
                            ips = ips + "#";
                        }
                        ips = ips + domain + ":" + addresses;
                    } catch (Exception e) {
                        // A failed lookup lists the domain with no addresses and always prefixes
                        // "#", so a failing first domain produces a leading "#".
                        ips = ips + "#" + domain;
                    }
                }
            } catch (Exception e) {
                // An error while iterating ends the loop but keeps the entries built so far.
                EDebug.l(e, "GetDomainsIPs");
            }
            domainTxt = builder.append(ips).toString();
        } else {
            domainTxt = "";
        }
        // URLs are joined with the section sign when includeUrls is on, else the section is "".
        String urlTxt = samProbeCf.includeUrls ? "|urls=" + TextUtils.join("\u00a7", samProbeCf.urls) : "";
        EDebug.l("SetResult:end: %s", res_1);
        String str = "result";
        String str2 = "userAgent";
        String str3 = "errors";
        String str4 = "domains";
        String str5 = "urls";
        // A failed put is only logged; that key is then absent and the getString calls below fall
        // back to "".
        Bundle bundle = new Bundle();
        try {
            bundle.putString("result", res_1);
            bundle.putString("userAgent", samProbeCf.userAgent);
            bundle.putString("errors", error1);
            bundle.putString("domains", domainTxt);
            bundle.putString("urls", urlTxt);
        } catch (Exception e) {
            EDebug.l(e, "sendBroadcast");
        }
        samProbeCf = this.probe;
        PageLoadResult dbhelper = samProbeCf.resultHolder;
        // Nothing is stored without a resultHolder. Each holder field is a one-element array cast
        // at use, and the ready flag is written before the five strings.
        if (dbhelper != null) {
            ((boolean[]) dbhelper.resultReady)[0] = true;
            ((String[]) dbhelper.pageLoadResult)[0] = bundle.getString(str, "");
            ((String[]) dbhelper.userAgent)[0] = bundle.getString(str2, "");
            ((String[]) dbhelper.errors)[0] = bundle.getString(str3, "");
            ((String[]) dbhelper.domains)[0] = bundle.getString(str4, "");
            ((String[]) dbhelper.urls)[0] = bundle.getString(str5, "");
            EDebug.l("ProbeCommands:RESULT_INTENT:pageLoadResult=%s", ((String[]) dbhelper.pageLoadResult)[0]);
            EDebug.l("ProbeCommands:RESULT_INTENT:WebviewUserAgent=%s", ((String[]) dbhelper.userAgent)[0]);
            EDebug.l("ProbeCommands:RESULT_INTENT:Errors=%s", ((String[]) dbhelper.errors)[0]);
            EDebug.l("ProbeCommands:RESULT_INTENT:Domains=%s", ((String[]) dbhelper.domains)[0]);
            EDebug.l("ProbeCommands:RESULT_INTENT:URLs=%s", ((String[]) dbhelper.urls)[0]);
        }
    }
}
