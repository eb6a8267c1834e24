/*
 * Runs one small job picked by the integer kind, against a target object whose required type
 * depends on that kind. Kind 14 shows a toast on an Activity. Kind 15, given a Context, sets up
 * logging and, when background network tests are enabled, schedules three unique periodic
 * WorkManager jobs and then starts services, an alarm and a debug snapshot. Kind 16 blocks the
 * calling thread for about six minutes, and kind 17 keeps asking a UPnP gateway for its byte
 * counters until the probe's duration runs out. Kind 18 updates counters on a TimerModule, and
 * most failures are logged or swallowed rather than thrown.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.config.AppConfig;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.jobs.GeofenceHelper;
import app.jobs.UpnpProbe;

import za.SdkBootstrap;
import za.SdkState;
import app.metrics.TimerModule;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;

import java.util.concurrent.TimeUnit;

/**
 * Runnable that performs one of several small tasks on {@code target}; {@code kind} selects which.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run; only 14 to 18 do anything, and any other value makes run return
     * at once.
     */
    public final int kind;
    /**
     * Cast by each branch to the type it needs: Activity for 14, Context for 15, UpnpProbe for 17
     * and TimerModule for 18; kind 16 ignores it.
     */
    public final Object target;

    /**
     * Nothing is checked here, so a target that does not fit the kind only fails once run casts
     * it.
     */
    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Branches 16 and 17 hold the calling thread for their whole duration, and 17 also does
     * blocking network I/O.
     */
    @Override
    public final void run() {
        // A kind must match the type of target, or the cast throws ClassCastException; a kind not
        // listed does nothing.
        switch (kind) {
            case 14:
                // The cast needs an Activity, and the toast lasts Toast.LENGTH_LONG.
                Toast.makeText((Activity) target, "No selected log files", Toast.LENGTH_LONG).show();
                break;
            case 15:
                {
                    // Initialises writable logs and the user ID, then (if background network tests
                    // are enabled) schedules the config, passive and backup workers.
                    // Log setup and the user ID run before the background-tests check, so they
                    // happen even when scheduling is skipped.
                    Context ctx = (Context) target;
                    // Failures here are dropped silently, so a broken log setup does not stop the
                    // scheduling below.
                    try {
                        EDebug.initWritableLogs(ctx);
                        EDebug.setSDKUserID(SdkPreferences.getInstance(ctx).getUniqueId());
                    } catch (Exception ignored) {}

                    // When the preference is off, this break skips everything below, including
                    // startServices, the alarm and the snapshot.
                    if (!SdkPreferences.getInstance(ctx).getBackgroundNetworkTests()) {
                        break;
                    }
                    SdkState state = SdkBootstrap.state;
                    try {
                        // The backgroundAllowed flag gates only the geofence request and the
                        // config worker; the passive and backup workers are checked on their own
                        // below.
                        if (!AppConfig.getInstance(ctx).backgroundAllowed) {
                            EDebug.log("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                            android.util.Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                        } else {
                            try {
                                // A geofence failure is logged and the config worker is still
                                // enqueued after it.
                                new GeofenceHelper(ctx).requestLocationAndRegisterGeofence();
                            } catch (Exception e) {
                                EDebug.logThrowable(e);
                            }
                            // With CONNECTED the job waits for any working network, metered or
                            // not.
                            NetworkType networkType = NetworkType.CONNECTED;
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(networkType)
                                    .build();
                            // Fifteen minutes is WorkManager's minimum periodic interval, and
                            // shorter values are raised to it.
                            PeriodicWorkRequest.Builder builder =
                                    new PeriodicWorkRequest.Builder(ConfigWorker.class, 15L, TimeUnit.MINUTES);
                            builder.setConstraints(constraints);
                            PeriodicWorkRequest request = builder.addTag("CONFIG_COMMAND_WORKER").build();
                            // With KEEP, an existing job under this unique name stays and the new
                            // request is discarded, so running this branch again does not reset
                            // the schedule.
                            WorkManager.getInstance(ctx)
                                    .enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, request);
                            EDebug.log("BaseProbe::initConfigWorker() - job initialized");
                            android.util.Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");
                        }
                    } catch (Exception e) {
                        // getMessage can be null, and then the log line ends in "null".
                        EDebug.log("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
                    }

                    try {
                        if (!AppConfig.getInstance(ctx).passiveAllowed) {
                            EDebug.log("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                            android.util.Log.d("BRADANIA_SDK_LOG", "02 - permission denied!");
                        } else {
                            // No constraints are set, so this worker can run with or without a
                            // network.
                            PeriodicWorkRequest request =
                                    new PeriodicWorkRequest.Builder(PassiveWorker.class, 15L, TimeUnit.MINUTES)
                                            .addTag("PASSIVE_WORKER")
                                            .build();
                            WorkManager.getInstance(ctx)
                                    .enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, request);
                            EDebug.log("BaseProbe::initPassiveWorker() - worker initialized");
                            android.util.Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");
                        }
                    } catch (Exception e) {
                        EDebug.log("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
                    }

                    // No AppConfig flag gates the backup worker; it is scheduled whenever the
                    // background-tests preference is on.
                    try {
                        // With UNMETERED the backup job runs only on networks the system treats as
                        // unmetered, once every 30 minutes at most.
                        NetworkType networkType = NetworkType.UNMETERED;
                        Constraints constraints = new Constraints.Builder()
                                .setRequiredNetworkType(networkType)
                                .build();
                        PeriodicWorkRequest.Builder builder =
                                new PeriodicWorkRequest.Builder(BackupWorker.class, 30L, TimeUnit.MINUTES);
                        builder.setConstraints(constraints);
                        PeriodicWorkRequest request = builder.addTag("BackupWorker").build();
                        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, request);
                        EDebug.log("BaseProbe::initBackupWorker() - job initialized");
                    } catch (Exception e) {
                        EDebug.log("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
                    }
                    // Reached after all three scheduling blocks even when one of them failed,
                    // because each failure is caught above.
                    SdkBootstrap.startServices(ctx);
                    AlarmReceiver.setAlarm2(ctx);
                    DebugManager.getInstance().startSnapshot(ctx, DebugEvent.INIT_SDK, null);
                    break;
                }
            case 16:
                try {
                    // Example: started at time T, the deadline is T + 360000 ms, and with 60000 ms
                    // sleeps the loop makes about six passes before time reaches it.
                    long deadline = System.currentTimeMillis() + 360000L;
                    while (System.currentTimeMillis() < deadline) Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets the caller see the interruption, and the
                    // wait ends early.
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {}
                break;
            case 17:
                {
                    // The clock is checked only between passes, and each pass makes two requests
                    // with 3-second timeouts plus a 1-second pause. The last pass can therefore
                    // run past endTime, and a durationMs of zero or less makes no pass at all.
                    long startTime = System.currentTimeMillis();
                    UpnpProbe probe = (UpnpProbe) target;
                    long endTime = startTime + probe.durationMs;
                    while (System.currentTimeMillis() < endTime) {
                        // RX
                        java.net.HttpURLConnection http = null;
                        try {
                            String bodyRxAsString = "";
                            // The URL is parsed again on every pass, so a malformed probe.url
                            // fails each request and adds a statsLog entry each time.
                            java.net.URL upnpURL = new java.net.URL(probe.url);
                            http = (java.net.HttpURLConnection) upnpURL.openConnection();
                            http.setRequestMethod("POST");
                            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                            // Asking for Connection: Close keeps each request on a fresh
                            // connection rather than reusing a kept-alive one.
                            http.setRequestProperty("Connection", "Close");
                            http.setRequestProperty("User-Agent", "Android/" + android.os.Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
                            http.setRequestProperty("Cache-Control", "no-cache");
                            http.setRequestProperty("Pragma", "no-cache");
                            http.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
                            // Each connect and each read waits at most 3000 ms, so a silent
                            // gateway fails the request instead of stalling the loop.
                            http.setConnectTimeout(3000);
                            http.setReadTimeout(3000);
                            http.setDoOutput(true);
                            java.io.DataOutputStream wr = new java.io.DataOutputStream(http.getOutputStream());
                            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>";
                            wr.writeBytes(body);
                            wr.flush();
                            wr.close();
                            // A non-200 reply is read from the error stream and still parsed, so a
                            // fault reply gives an empty totalBytes while the callback still
                            // fires. A null error stream throws, and that lands in the catch
                            // below.
                            java.io.InputStream inStreamRx = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
                            java.io.ByteArrayOutputStream resultRx = new java.io.ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStreamRx.read(buffer)) != -1) resultRx.write(buffer, 0, length);
                            // The bytes are decoded as UTF-8 before the tag search.
                            bodyRxAsString = resultRx.toString("UTF-8");
                            // Extract value between <NewTotalBytesSent> and </NewTotalBytesSent>
                            String startTag = "<NewTotalBytesSent>";
                            String endTag = "</NewTotalBytesSent>";
                            int startIndex = bodyRxAsString.indexOf(startTag);
                            // Example: for the body "<NewTotalBytesSent>1234</NewTotalBytesSent>",
                            // startIndex is 0 and the 19-character start tag puts the value at 19.
                            // The end tag is found at 23, giving "1234". If the start tag is
                            // missing, startIndex is -1 and the guard below leaves totalBytes
                            // empty.
                            int endIndex = bodyRxAsString.indexOf(endTag, startIndex);

                            String totalBytes = "";
                            if (startIndex >= 0 && endIndex >= 0) {
                                totalBytes = bodyRxAsString.substring(startIndex + startTag.length(), endIndex);
                            }

                            // The sent count, which may be empty, is reported with code 200. With
                            // a null callback the request is still made but nothing is reported.
                            if (probe.callback != null) {
                                probe.callback.onResult(200, totalBytes);
                            }
                        } catch (Throwable tx) {
                            // Failures are appended to statsLog rather than thrown, so the loop
                            // continues; tag 3 marks the sent-bytes request.
                            probe.statsLog = probe.statsLog + "[UPnPIS:3]" + tx.getMessage() + ";";
                        } finally {
                            // Disconnecting in finally frees the connection even when the request
                            // failed, and clearing http makes the next block open its own.
                            if (http != null) http.disconnect();
                            http = null;
                        }
                        // TX
                        try {
                            String bodyRxAsString = "";
                            java.net.URL upnpURL = new java.net.URL(probe.url);
                            http = (java.net.HttpURLConnection) upnpURL.openConnection();
                            http.setRequestMethod("POST");
                            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                            http.setRequestProperty("Connection", "Close");
                            http.setRequestProperty("User-Agent", "Android/" + android.os.Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
                            http.setRequestProperty("Cache-Control", "no-cache");
                            http.setRequestProperty("Pragma", "no-cache");
                            // Same request as the block above, but the SOAP action and body ask
                            // for GetTotalBytesReceived.
                            http.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesReceived\"");
                            http.setConnectTimeout(3000);
                            http.setReadTimeout(3000);
                            http.setDoOutput(true);
                            java.io.DataOutputStream wr = new java.io.DataOutputStream(http.getOutputStream());
                            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesReceived xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesReceived></s:Body></s:Envelope>";
                            wr.writeBytes(body);
                            wr.flush();
                            wr.close();
                            java.io.InputStream inStreamRx = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
                            java.io.ByteArrayOutputStream resultRx = new java.io.ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStreamRx.read(buffer)) != -1) resultRx.write(buffer, 0, length);
                            bodyRxAsString = resultRx.toString("UTF-8");
                            // Extract value between <NewTotalBytesReceived> and </NewTotalBytesReceived>
                            String startTag = "<NewTotalBytesReceived>";
                            String endTag = "</NewTotalBytesReceived>";
                            int startIndex = bodyRxAsString.indexOf(startTag);
                            int endIndex = bodyRxAsString.indexOf(endTag, startIndex);

                            String totalBytes = "";
                            if (startIndex >= 0 && endIndex >= 0) {
                                totalBytes = bodyRxAsString.substring(startIndex + startTag.length(), endIndex);
                            }

                            if (probe.callback != null) {
                                // The received count is reported with code 100, which sets it
                                // apart from the 200 used for the sent count.
                                probe.callback.onResult(100, totalBytes);
                            }
                        } catch (Throwable tx) {
                            // Tag 4 marks a failed received-bytes request, and statsLog gains one
                            // entry for every failing request on every pass.
                            probe.statsLog = probe.statsLog + "[UPnPIS:4]" + tx.getMessage() + ";";
                        } finally {
                            if (http != null) http.disconnect();
                            http = null;
                        }
                        // Pauses one second between passes before the deadline is checked again.
                        NetworkUtils.sleepSafely(1000L);
                    }
                    break;
                }
            case 18:
                try {
                    // A startTime of -1 means no start has been recorded yet, so only the first
                    // run sets it. collectingTime then goes up by one per run, which counts calls
                    // and not milliseconds.
                    if (((TimerModule) target).startTime == -1L) {
                        ((TimerModule) target).startTime = System.currentTimeMillis();
                    }
                    ((TimerModule) target).collectingTime++;
                } catch (Exception e) {
                    // A target that is not a TimerModule throws ClassCastException, which is
                    // logged here and not rethrown.
                    EDebug.logThrowable(e);
                }
                break;
        }
    }

}
