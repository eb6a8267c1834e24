/*
 * Static helpers that set two options on a JobInfo.Builder: importance while in the foreground,
 * and a required network given as a NetworkRequest.
 */
package app.probe;

import android.app.job.JobInfo;
import android.net.NetworkRequest;

public abstract class JobInfoHelper {

    public static void markImportantWhileForeground(JobInfo.Builder builder) { builder.setImportantWhileForeground(true); }

    public static void requireNetwork(JobInfo.Builder builder, NetworkRequest networkRequest) { builder.setRequiredNetwork(networkRequest); }
}
