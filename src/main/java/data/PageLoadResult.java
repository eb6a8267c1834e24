package data;

/**
 * Result holder of one page load (ProbeCommands.pageLoad): ProbeJsBridge.SetResult fills each
 * one-element array and sets resultReady.
 */
public final class PageLoadResult {
    public final boolean[] resultReady = new boolean[1];
    public final String[] pageLoadResult = new String[]{""};
    public final String[] userAgent = new String[]{""};
    public final String[] errors = new String[]{""};
    public final String[] domains = new String[]{""};
    public final String[] urls = new String[]{""};
}
