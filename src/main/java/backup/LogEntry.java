package backup;

/**
 * One row of the SDK's BackupData table: a stored log (type "logS", "logPassive", ...,
 * "debugCounters") with its time and JSON data, kept until it is sent.
 */
public class LogEntry {
    public long id;
    public String type;
    public long timestamp;
    public String data;
}
