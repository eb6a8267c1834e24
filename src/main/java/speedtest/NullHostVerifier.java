package speedtest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class NullHostVerifier implements HostnameVerifier {
    /**
     * Picks a branch in verify, but every case from 0 to 7 and the default return the same result.
     */
    public final int mode;

    public NullHostVerifier(int mode) {
        this.mode = mode;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        switch (this.mode) {
            case 0:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 1:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 2:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 3:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 4:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 5:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 6:
                return !hostname.equalsIgnoreCase("www.null.com");
            case 7:
                return !hostname.equalsIgnoreCase("www.null.com");
            default:
                return !hostname.equalsIgnoreCase("www.null.com");
        }
    }
}
