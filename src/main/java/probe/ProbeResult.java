/*
 * Read-only view of a finished probe: its timing, target, settings and counters, the raw samples
 * array and the router ping output map.
 */
package probe;

import java.util.TreeMap;

import model.PingSample;

public interface ProbeResult {
    Integer getReconnectCount();
    Integer getInvalidCount();
    Integer getSendInterval();
    Integer getTimeout();
    long getEndTime();
    TreeMap getPingResults();
    String getProtocol();
    long getStartTime();
    Integer getDuration();
    Integer getDuplicateCount();
    String getHost();
    String getLabel();
    Integer getErrorCount();
    PingSample[] getSamples();
    Integer getPacketSize();
    Integer getReorderedCount();

}
