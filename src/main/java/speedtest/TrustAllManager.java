/*
 * Trust manager whose check methods do nothing, so it rejects no certificate chain, and whose
 * accepted-issuers list is null.
 */
package speedtest;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
    public TrustAllManager() {
    }

    /**
     * The int argument is ignored.
     */
    public TrustAllManager(int i) {
        this();
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
