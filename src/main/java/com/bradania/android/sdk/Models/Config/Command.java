package com.bradania.android.sdk.Models.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One probe command of a job ("PING host|", ...): on which connection it runs, how often in a grid
 * cell or test area, and when it may not run.
 */
public class Command {
    private String id;
    private String command;
    private String connectionType;
    private boolean runInRoaming;
    public ArrayList<DateRangeString> excludedHourRangesHHmm;
    /** Dates "yyyy-MM-dd" between which the command runs; either end may be left out. */
    private DateRangeString dateRange;
    private long gridInterval;
    private long areaInterval;
    private long count;

    /** A from-to pair of "HH:mm" times or "yyyy-MM-dd" dates. */
    public static class DateRangeString {
        public String from;
        public String to;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    /** "mobile", "wifi", or null for any connection. */
    public String getConnectionType() {
        return connectionType;
    }

    public boolean isRunInRoaming() {
        return runInRoaming;
    }

    public boolean isAllowedByDateRange() {
        if (dateRange == null) return true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = format.format(new Date());
        try {
            if (dateRange.from != null && today.compareTo(format.format(format.parse(dateRange.from))) < 0) return false;
            return dateRange.to == null || today.compareTo(format.format(format.parse(dateRange.to))) <= 0;
        } catch (ParseException e) {
            return false;
        }
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Command{id='" + id + "', command='" + command + "', connectionType='" + connectionType + "'}";
    }
}
