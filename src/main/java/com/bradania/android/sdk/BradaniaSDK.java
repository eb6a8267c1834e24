/*
 * Exposes the SDK's static entry points. Most of them either store host-app settings in shared
 * preferences through SdkPreferences, or start measurement work on a new thread or as a
 * WorkManager job. init starts a background task. When background tests are on and a last location
 * is known, init also raises a stored launch counter and starts a deferred call. launchJobs reads
 * that counter to decide whether a config's launch job turns its commands into probe commands. The
 * nested Probe, VoIPTest, WifiSpeedTest and SpeedTest classes group the test entry points. The two
 * speed tests keep their current run and listener in static fields of their starter classes, so a
 * listener set later also reaches a run already in progress.
 */
package com.bradania.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;


import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.LaunchJob;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.mellaren.R;

import speedtest.SpeedTestStarter;

import java.util.HashMap;
import java.util.Random;

import foreground.ForegroundModeHelper;
import foreground.ForegroundModeTask;
import foreground.GdprFlag;

import app.tasks.TaskRunnable;
import app.tasks2.TaskRunner;

import app.debug.SdkPreferences;
import app.debug.NetworkUtils;
import app.debug.ConfigUtils;
import app.debug.LocationFinder;
import app.debug.DebugEvent;
import app.debug.DebugManager;

import app.probe.ProbeResult;
import app.probe.ProbeCommandsManager;

import androidx.work.WorkManager;

import speedtest.SpeedTestRunner;
import speedtest.BestServerHandler;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;

import calls.DeferredCall;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import app.config.AppConfig;

import wifitest.WifiSpeedTestStarter;

import state.ServiceState;
import state.StateLock;

/**
 * Has only static members and no instance state. All state lives in preferences or in static
 * fields of the helper classes it calls.
 */
public final class BradaniaSDK {

    private static final String notSupportedInFreeVersionMessage = "Not supported in free version. Use startTest(context) method or purchase license key";

    /**
     * Init SDK with license key
     *
     * @param context - Context object
     * @param licenseKey - License key
     */
    public static final void init(Context context, String licenseKey) {
        // commit() writes synchronously, so the key is stored before init starts any thread that
        // may read it.
        PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context).context).edit().putString("key_license_key", licenseKey).commit();
        init(context);
    }

    /**
     * Init SDK
     *
     * @param context - Context object
     */
    public static final void init(Context context) {
        // A null context makes init a silent no-op: no task is started and the launch counter is
        // not touched.
        if (context == null) {
            return;
        }
        // Threads and singletons started below get the application context, so they never keep a
        // caller's Activity alive.
        Context applicationContext = context.getApplicationContext();
        // touches the shared state class so that it is initialized
        StateLock lock = ServiceState.lock;
        // The task runs on its own thread and init returns without waiting for it.
        new Thread(new TaskRunnable(applicationContext, 15)).start();
        // The launch-job path runs only while background network tests are enabled.
        if (SdkPreferences.getInstance(applicationContext).getBackgroundNetworkTests()) {
            // With no last known location, neither the counter nor the launch jobs move, so
            // key_launch_count counts only launches that had a location.
            Location location = LocationFinder.getInstance(applicationContext).getLastKnownLocation();
            if (location != null) {
                SdkPreferences preferences = SdkPreferences.getInstance(applicationContext);
                // Read, add one, write back: a stored 4 becomes 5. launchJobs later uses this
                // count to thin out launches.
                preferences.putIntPref(PreferenceManager.getDefaultSharedPreferences(preferences.context).getInt("key_launch_count", 0) + 1,
                        "key_launch_count");
                // runs the launch jobs of the config for this location
                new Thread(new DeferredCall(18, applicationContext, location)).start();
            }
        }
    }

    // region Public methods
    public static void reportConnectionIssue(Context context, int issueType, String description, String details, IReportConnectionIssue listener) {
        // Same report without extra data; additionalData is passed as null.
        reportConnectionIssue(context, issueType, description, details, null, listener);
    }

    public static void reportConnectionIssue(Context context, int issueType, String description, String details, HashMap<String, Object> additionalData, IReportConnectionIssue listener) {
        // Reading the static field makes sure ServiceState is class-initialized before the report
        // work starts, as in init.
        StateLock lock = ServiceState.lock;
        // The debug snapshot is opened on the caller's thread before the report thread exists, so
        // the start event is recorded even if the task fails.
        DebugManager.getInstance().startSnapshot(context, DebugEvent.REPORT_CONN_ISSUE_START, null);
        // A new SdkPreferences is built here rather than taken from getInstance, and handed to the
        // task. The method returns before the report is done.
        SdkPreferences preferences = new SdkPreferences(context);
        (new Thread(new ConnectionIssueReportTask(preferences, listener, issueType, additionalData, description, details))).start();
    }

    /**
     * Runs launchJobs synchronously on the caller's thread, including the config lookup and every
     * command it chooses. init, by contrast, reaches it through a separate thread.
     */
    public static void runLaunchJobs(Context context, Location location) {
        launchJobs(context, location);
    }

    /**
     * Ask for permissions from user
     *
     * @param activity - Activity
     */
    public static void askPermissions(Activity activity) {
        // A null activity is ignored and nothing is requested.
        if (activity != null) {
            // From API 29 on, background location is a separate permission. A first call asks for
            // coarse and fine location; a later call, once both are granted, asks for background
            // location. Below 29, only coarse and fine are requested. A value of 0 from
            // checkSelfPermission means granted.
            if (Build.VERSION.SDK_INT >= 29) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == 0 && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                        // 9876 is the request code handed back to the activity's
                        // onRequestPermissionsResult, where the host app can match this request.
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 9876);
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 9876);
                }
            } else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != 0 || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 9876);
            }
        }
    }

    /**
     * Filters by connection type, ignoring case. "mobile" is skipped while on Wi-Fi and "wifi" is
     * skipped while not on Wi-Fi. A null or any other value runs on both.
     */
    private static void executeCommand(Context context, Command command) {
        if (command.getConnectionType() != null) {
            if (NetworkUtils.isWifiConnected(context)) {
                if (command.getConnectionType().equalsIgnoreCase("mobile")) {
                    return;
                }
            } else if (command.getConnectionType().equalsIgnoreCase("wifi")) {
                return;
            }
        }

        // The command text must be non-null and non-empty: an empty string makes charAt(-1) throw
        // StringIndexOutOfBoundsException.
        String commandText = command.getCommand();
        // Guarantees a trailing '|' separator. For example "a=1" becomes "a=1|", while "a=1|" is
        // kept as is.
        if (commandText.charAt(commandText.length() - 1) != '|') {
            commandText = commandText + "|";
        }

        ProbeResult probeResult = new ProbeResult();
        System.currentTimeMillis();
        // With id 7 and text "x=1|", the name becomes "PROBE|id=7|type=LaunchTest<CMD>x=1|".
        // ProbeCommandsManager receives the whole command inside this name.
        probeResult.name = "PROBE|id=" + command.getId() + "|type=LaunchTest<CMD>" + commandText;
        probeResult.value = "logc";
        probeResult.enabled = false;
        // The probe is run on the calling thread; executeCommand returns after runCommand does.
        ProbeCommandsManager.runCommand(context, probeResult, null);
    }

    // region API methods
    public static final void getCurrentNetwork(final Context context, final INetworkTypeCallback callback) {
        // With a null context or callback nothing starts, and the callback is never invoked.
        if (context != null && callback != null) {
            StateLock lock = ServiceState.lock;
            (new Thread(new TaskRunner(context, callback, 16))).start();
        }
    }

    public static String getCustomerID(Context context) {
        // A null context yields null here. getMSISDN, getUniqueId, getUserId,
        // hasRequiredPermissions and isBackgroundNetworkTesting dereference the context without
        // this check.
        return context == null ? null : SdkPreferences.getInstance(context.getApplicationContext()).getCustomerId();
    }

    public static String getCustomerTag(Context context) {
        return context == null ? null : SdkPreferences.getInstance(context.getApplicationContext()).getCustomerTag();
    }

    public static final String getMSISDN(Context context) {
        return SdkPreferences.getInstance(context.getApplicationContext()).getMsisdn();
    }

    public static String getUniqueId(Context context) {
        return SdkPreferences.getInstance(context.getApplicationContext()).getUniqueId();
    }

    public static final String getUserId(Context context) {
        return SdkPreferences.getInstance(context.getApplicationContext()).getUserIdString();
    }

    public static Boolean hasRequiredPermissions(Context context) {
        // True only when both coarse and fine location are granted; background location is not
        // part of this check.
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0 && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    public static boolean isBackgroundNetworkTesting(Context context) {
        return SdkPreferences.getInstance(context.getApplicationContext()).getBackgroundNetworkTests();
    }

    public static final void isGDPR(Context context, boolean gdpr) {
        // Reading the static field initializes GdprFlag before the setting is stored; the read
        // value itself is not used.
        Boolean flag = GdprFlag.value;
        if (context != null) {
            SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
            EDebug.log("PREF:setGDPR: %b", Boolean.valueOf(gdpr));
            // Despite its name, this method stores the flag rather than returning it.
            preferences.putBooleanPref("SPROBE_IS_GDPR", gdpr);
        }
    }

    public static boolean isShareLocation(Context context) {
        Object[] args = new Object[1];
        // Defaults to true when the setting was never written, so location is shared unless
        // setShareLocation(false) was called.
        boolean shareLocation = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context.getApplicationContext()).context)
                .getBoolean("SPROBE_SETTINGS_SHARE_LOCATION_KEY", true);
        args[0] = shareLocation;
        EDebug.log("PREF:getSettingsUseLocation: %b", args);
        return shareLocation;
    }

    private static void launchJobs(Context context, Location location) {
        // A null config, a missing launch job or an empty command list ends the method without
        // running anything.
        Config config = ConfigUtils.getConfig2(context, location);
        if (config != null) {
            LaunchJob launchJob = config.getLaunchJob(context);
            if (launchJob != null && !launchJob.commands.isEmpty()) {
                String launchMode = launchJob.launchMode;
                Double launchFrequency = launchJob.launchFrequency;
                int index;
                // A null frequency or one of 1.0 or more runs on every launch. For 0.25, index is
                // 4, so launch counts 0, 4 and 8 run while 5 returns. For 0.0, 1/0 is Infinity,
                // which casts to Integer.MAX_VALUE, so in practice only count 0 runs.
                if (launchFrequency != null && launchFrequency < 1.0D) {
                    // only every n-th launch runs the jobs
                    index = (int)(1.0D / launchFrequency);
                    int launchCount = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context).context).getInt("key_launch_count", 0);
                    if (launchCount % index > 0) {
                        return;
                    }
                }

                // "all", ignoring case, runs every command in list order. Any other mode,
                // including null, runs one command chosen at random.
                if (launchMode != null && launchMode.equalsIgnoreCase("all")) {
                    index = launchJob.commands.size();

                    for (int i = 0; i < index; ++i) {
                        executeCommand(context, (Command) launchJob.commands.get(i));
                    }
                } else {
                    // nextInt(size) picks 0 to size-1. The isEmpty check above keeps size at least
                    // 1, which nextInt requires.
                    index = new Random().nextInt(launchJob.commands.size());
                    executeCommand(context, (Command) launchJob.commands.get(index));
                }
            }

        }
    }

    public static void setBackgroundNetworkTesting(Context context, boolean enabled) {
        if (context != null) {
            AppConfig.getPermissions(context);
            SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
            EDebug.log("PREF:setSettingsBackgroundNetworkTesting: %b", Boolean.valueOf(enabled));
            // Free users may turn background tests on but not off. A disable request is only
            // logged, and the stored value stays as it was.
            if (AppConfig.isFreeVersion() && !enabled) {
                Log.e("NETPROBE_SDK_LOG", "Unavailable for free user");
            } else {
                preferences.putBooleanPref("SPROBE_BACKGROUND_NETWORK_TESTS_KEY", enabled);
            }

        }
    }

    public static void setClientName(Context context, String name) {
        // No null check here: a null context throws at getApplicationContext.
        SdkPreferences.getInstance(context.getApplicationContext()).putStringPref("key_client_name", name);
    }

    public static void setCustomerID(Context context, String customerId) {
        if (context != null) {
            SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
            EDebug.log("PREF:setCustomerID: %s", customerId);
            preferences.putStringPref("SPROBE_CUSTOMER_ID_KEY", customerId);
        }
    }

    public static void setCustomerTag(Context context, String customerTag) {
        if (context != null) {
            SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
            EDebug.log("PREF:setCustomerTag: %s", customerTag);
            preferences.putStringPref("SPROBE_CUSTOMER_TAG_KEY", customerTag);
        }
    }

    public static void setLicenseKey(Context context, String licenseKey) {
        // The key is stored before it is checked, so an invalid key is kept as well. The check
        // compares it, ignoring case, with a hash of "android.netprobe." plus the package name,
        // and only logs on mismatch.
        PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context).context).edit().putString("key_license_key", licenseKey).commit();
        if (!NetworkUtils.hash("android.netprobe." + context.getApplicationContext().getPackageName()).equalsIgnoreCase(licenseKey)) {
            Log.e("Netprobe", "Invalid license key");
        }
    }

    public static final void setMSISDN(Context context, String msisdn) {
        SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
        EDebug.log("PREF:setMSISDN: %s", msisdn);
        preferences.putStringPref("SPROBE_MSISDN_KEY", msisdn);
    }

    /**
     * Stored inverted, as a disable flag: enabled=false writes true to
     * key_disable_passive_measurements. Free versions ignore the call silently.
     */
    public static void setPassiveMeasurementsEnabled(Context context, boolean enabled) {
        if (!AppConfig.isFreeVersion()) {
            SdkPreferences.getInstance(context.getApplicationContext()).putBooleanPref("key_disable_passive_measurements", !enabled);
        }
    }

    /**
     * Same inversion as above, under key_disable_send_results, and likewise skipped in the free
     * version.
     */
    public static void setSendResultsToServerEnabled(Context context, boolean enabled) {
        if (!AppConfig.isFreeVersion()) {
            SdkPreferences.getInstance(context.getApplicationContext()).putBooleanPref("key_disable_send_results", !enabled);
        }
    }

    public static void setShareLocation(Context context, boolean shareLocation) {
        if (context != null) {
            SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
            EDebug.log("PREF:setSettingsShareLocation: %b", Boolean.valueOf(shareLocation));
            preferences.putBooleanPref("SPROBE_SETTINGS_SHARE_LOCATION_KEY", shareLocation);
        }
    }

    /**
     * No null check, unlike setCustomerID; a null context throws.
     */
    public static final void setUserId(Context context, String userId) {
        SdkPreferences preferences = SdkPreferences.getInstance(context.getApplicationContext());
        EDebug.log("PREF:setUserId: %s", userId);
        preferences.putStringPref("SPROBE_USERID_STRING_KEY", userId);
    }

    public static void startYoutubeTest(Context context, YouTubeTestListener listener) {
        StateLock lock = ServiceState.lock;
        EDebug.log("BaseProbe:startYoutubeTest()");
        // On a null context the listener gets onError, which throws NullPointerException if the
        // listener is null too.
        if (context == null) {
            listener.onError("Context is null.");
        } else if (!AppConfig.getPermissions(context).youtubeTestAllowed) {
            EDebug.log("StartYoutubeTest - permission denied");
            Log.d("NETPROBE_SDK_LOG", "08 - permission denied!");
        } else if (listener != null) {
            Thread youtubeThread = ServiceState.youtubeThread;
            // Only one YouTube test at a time: the thread kept in ServiceState.youtubeThread must
            // have terminated before a new one starts, otherwise the caller is told to retry. A
            // null listener skips this branch entirely, and nothing starts.
            if (youtubeThread != null && youtubeThread.getState() != Thread.State.TERMINATED) {
                listener.onError("The previous task is not completed. Closing... Please, wait and start the new test later.");
            } else {
                (ServiceState.youtubeThread = new Thread(new TaskRunner(context, listener, 15))).start();
            }
        }
    }
    // endregion

    // region Probe methods
    public static final class Probe {

        /**
         * Manually start forced BackupWorker job (independent to other, will executing once)
         *
         * @param context - Context object
         */
        public static void startBackupWorkerOnce(Context context) {
            // A null context makes this a no-op, as in the other Probe starters.
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                StateLock lock = ServiceState.lock;

                try {
                    Data.Builder builder = new Data.Builder();
                    builder.putBoolean("IS_FORCE_KEY", true);
                    Data inputData = builder.build();
                    // The tag and the unique work name are the same string. The IS_FORCE_KEY input
                    // marks the run as forced for the worker.
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class).addTag("BackupWorker_ONE_TIME").setInputData(inputData).build();
                    // Any pending run under the name is cancelled first. REPLACE then enqueues the
                    // new request, so at most one forced backup run exists under this name.
                    WorkManager.getInstance(applicationContext).cancelUniqueWork("BackupWorker_ONE_TIME");
                    WorkManager.getInstance(applicationContext).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                    Log.d("NETPROBE_SDK_LOG", "BradaniaSDK - 07 successfully initialized");
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }

            }
        }

        /**
         * Manually start forced ConfigWorker job (independent to other, will executing once)
         *
         * @param context - Context object
         */
        public static void startConfigWorkerOnce(Context context) {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                StateLock lock = ServiceState.lock;

                try {
                    Data.Builder builder = new Data.Builder();
                    builder.putBoolean("IS_FORCE_KEY", true);
                    Data input = builder.build();
                    // Same forced one-shot scheme as the backup worker, under its own unique name
                    // and tag.
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class).setInputData(input).addTag("CONFIG_COMMAND_WORKER_ONE_TIME").build();
                    WorkManager.getInstance(applicationContext).cancelUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME");
                    WorkManager.getInstance(applicationContext).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                } catch (Exception e) {
                    // Only the exception message is logged here, not the stack trace.
                    EDebug.log("### BASE:startJobManually() MAIN CRASH ### -> " + e.getMessage());
                }

            }
        }

        /**
         * Starts foreground mode. A running foreground mode thread is interrupted first.
         *
         * @param context - Context object
         */
        public static void startForegroundMode(Context context) {
            // A null context leaves any running foreground-mode thread untouched.
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                StateLock lock = ServiceState.lock;
                ForegroundModeHelper helper = ForegroundModeHelper.getInstance();
                EDebug.log("ForegroundModeHelper::start()");
                EDebug.log("ForegroundModeHelper::stop()");
                // The old thread is interrupted but not joined, so its task may still be finishing
                // while the new thread starts. An interrupt stops a task only if that task checks
                // for it.
                Thread thread = helper.thread;
                if (thread != null) {
                    thread.interrupt();
                }
                (helper.thread = new Thread(new ForegroundModeTask(applicationContext))).start();
            }
        }

        /**
         * Manually start forced PassiveWorker job (independent to other, will executing once)
         *
         * @param context - Context object
         */
        public static void startPassiveWorkerOnce(Context context) {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                StateLock lock = ServiceState.lock;

                try {
                    // A denied permission returns before the cancel, so a forced run queued
                    // earlier is left in place.
                    if (!AppConfig.getPermissions(applicationContext).passiveAllowed) {
                        EDebug.log("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                        Log.d("NETPROBE_SDK_LOG", "06 - permission denied!");
                        return;
                    }

                    // Permission granted: the same forced one-shot scheme as the other workers,
                    // under its own unique name.
                    Data.Builder builder = new Data.Builder();
                    builder.putBoolean("IS_FORCE_KEY", true);
                    Data inputData = builder.build();
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class).addTag("PASSIVE_WORKER_ONE_TIME").setInputData(inputData).build();
                    WorkManager.getInstance(applicationContext).cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");
                    WorkManager.getInstance(applicationContext).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }

            }
        }

        /**
         * Stops foreground mode
         */
        public static void stopForegroundMode() {
            // The thread reference is kept after the interrupt. A later startForegroundMode
            // interrupts it again, which has no effect on a finished thread.
            StateLock lock = ServiceState.lock;
            ForegroundModeHelper helper = ForegroundModeHelper.getInstance();
            EDebug.log("ForegroundModeHelper::stop()");
            Thread thread = helper.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
    // endregion

    // region VoIP test methods
    public static final class VoIPTest {

        public static void startTest(Context context, IVoIPTestListener listener) {
            // Defaults: the host comes from a string resource, with interval 2000, 3 packets,
            // timeout 10000 and the G723_2 payload. A null context throws at getString.
            startTest(context, context.getString(R.string.bradania_voip_host), 2000L, 3, 10000L, PayloadType.G723_2, listener);
        }

        public static void startTest(Context context, long interval, int packetCount, long timeout, IVoIPTestListener listener) {
            startTest(context, context.getString(R.string.bradania_voip_host), interval, packetCount, timeout, PayloadType.G723_2, listener);
        }

        public static void startTest(Context context, String host, long interval, int packetCount, long timeout, PayloadType payloadType, IVoIPTestListener listener) {
            // Every overload ends here. No argument is checked in this class; ServiceState handles
            // the test.
            ServiceState.startVoIPTest(context, host, interval, packetCount, timeout, payloadType, listener);
        }
    }
    // endregion

    // region Wi-fi speed test
    public static final class WifiSpeedTest {

        /**
         * Network speed test over Wi-Fi connection.
         *
         * @param context - Context object
         */
        public static void startTest(Context context) {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                // Weight and timeout are both passed as null, leaving both to
                // WifiSpeedTestStarter.
                WifiSpeedTestStarter.startTest(applicationContext, (Integer)null, (Double)null);
            }
        }

        /**
         * Network speed test over Wi-Fi connection.
         *
         * @param context - Context object
         * @param weight - Weight threshold
         */
        public static void startTest(Context context, int weight) {
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                WifiSpeedTestStarter.startTest(applicationContext, weight, (Double)null);
            }
        }

        /**
         * Network speed test over Wi-Fi connection.
         *
         * @param context - Context object
         * @param timeoutSeconds - timeout for speed test
         */
        public static void startTest(Context context, double timeoutSeconds) {
            if (context != null) {
                // The timeout-only overload passes a weight of 60, unlike the no-argument
                // overload, which passes null.
                WifiSpeedTestStarter.startTest(context.getApplicationContext(), 60, timeoutSeconds);
            }
        }

        /**
         * Network speed test over Wi-Fi connection.
         *
         * @param context - Context object
         * @param weight - Weight threshold
         * @param timeoutSeconds - timeout for speed test
         */
        public static void startTest(Context context, int weight, double timeoutSeconds) {
            if(context != null) {
                WifiSpeedTestStarter.startTest(context.getApplicationContext(), weight, timeoutSeconds);
            }
        }

        /**
         * Interrupt Wi-Fi speed test
         */
        public static void interruptTest() {
            // Stopping sets a flag on the current test rather than interrupting a thread; with no
            // current test, this does nothing.
            speedtest2.WifiSpeedTest currentTest = WifiSpeedTestStarter.currentTest;
            if (currentTest != null) {
                EDebug.log("!!! WifiSpeedTest::stopTest()");
                currentTest.stopRequested = true;
            }

        }

        /**
         * Event handler for receive Wi-fi speed test events
         *
         * @param listener - listener for Wi-Fi speed test events and results
         */
        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener listener) {
            // The listener is stored for tests started later and also copied onto a test already
            // running, so setting it either before or after startTest works.
            WifiSpeedTestStarter.listener = listener;
            speedtest2.WifiSpeedTest currentTest = WifiSpeedTestStarter.currentTest;
            if (currentTest != null) {
                currentTest.listener = listener;
            }
        }
    }
    // endregion

    // region SpeedTest methods
    public static final class SpeedTest {

        /**
         * Start speed test (ping, download, upload) with your settings.
         *
         * @param context - Context object
         * @param options - speed test settings
         */
        public static void startTest(Context context, SpeedTestOptions options) {
            // Every overload except startTest(context) throws RuntimeException in the free
            // version, so callers of these overloads must expect it.
            if (AppConfig.isFreeVersion()) {
                throw new RuntimeException("Not supported in free version. Use startTest(context) method or purchase license key");
            }

            // The null resolves to the Server overload, because options is a SpeedTestOptions;
            // that overload repeats the free-version check.
            startTest(context, null, options);
        }

        /**
         * Start speed test (ping, download, upload) with default settings.
         *
         * @param context - Context object
         */
        public static void startTest(Context context) {
            // The only overload open to free users. It passes a fresh default SpeedTestOptions,
            // whereas startTest(context, server) passes null options.
            SpeedTestStarter.start(context.getApplicationContext(), (Server)null, (SpeedTestOptions) new SpeedTestOptions());
        }

        /**
         * Start speed test (ping, download, upload) with your server and default settings.
         *
         * @param context - Context object
         * @param server - custom speed test server to upload and download test files
         */
        public static void startTest(Context context, Server server) {
            if (AppConfig.isFreeVersion()) {
                throw new RuntimeException("Not supported in free version. Use startTest(context) method or purchase license key");
            }

            SpeedTestStarter.start(context.getApplicationContext(), server, (SpeedTestOptions)null);
        }

        /**
         * Start speed test (ping, download, upload) with your server and your settings.
         *
         * @param context - Context object
         * @param server - custom speed test server to upload and download test files
         * @param options - speed test settings
         */
        public static void startTest(Context context, Server server, SpeedTestOptions options) {
            if (AppConfig.isFreeVersion()) {
                throw new RuntimeException("Not supported in free version. Use startTest(context) method or purchase license key");
            }

            SpeedTestStarter.start(context.getApplicationContext(), server, options);
        }

        /**
         * Start speed test (ping, download, upload) with your coordinates and default settings.
         *
         * @param context  - Context object
         * @param latitude - custom latitude
         * @param longitude - custom longitude
         */
        public static void startTest(Context context, String latitude, String longitude) {
            if(AppConfig.isFreeVersion()) {
                throw new RuntimeException("Not supported in free version. Use startTest(context) method or purchase license key");
            } else {
                // Latitude and longitude are passed on as the strings given, without any parsing
                // here.
                SpeedTestStarter.startWithLocation(context.getApplicationContext(), latitude, longitude, (SpeedTestOptions)null);
            }
        }

        /**
         * Start speed test (ping, download, upload) with your coordinates and your settings.
         *
         * @param context - Context object
         * @param latitude - custom latitude
         * @param longitude - custom longitude
         * @param options - speed test settings
         */
        public static void startTest(Context context, String latitude, String longitude, SpeedTestOptions options) {
            if(AppConfig.isFreeVersion()) {
                throw new RuntimeException("Not supported in free version. Use startTest(context) method or purchase license key");
            } else {
                SpeedTestStarter.startWithLocation(context.getApplicationContext(), latitude, longitude, options);
            }
        }

        /**
         * Get calculated best server
         *
         * @param context - Context object
         * @param listener - GetBestServer object for receive best server
         */
        public static void getBestServer(Context context, final SpeedTestListener.GetBestServer listener) {
            // A null listener makes this a no-op; a denied permission logs and returns without
            // calling the listener.
            if (listener != null) {
                if (!AppConfig.getPermissions(context).speedTestAllowed) {
                    EDebug.log("SpeedTest - permission denied");
                    Log.d("NETPROBE_SDK_LOG", "04 - permission denied!");
                    return;
                }

                SpeedTestResult lastResult = SpeedTestRunner.lastResult;
                // The handler gets the main looper and the listener. The lookup itself runs on a
                // new thread, so the method returns at once.
                BestServerHandler handler = new BestServerHandler(Looper.getMainLooper(), listener);
                new Thread(new DeferredCall(19, context, handler)).start();
            }
        }

        /**
         * Stop speed test
         */
        public static void interruptTest() {
            SpeedTestRunner currentRunner = SpeedTestStarter.currentRunner;
            // Like the Wi-Fi test, this only sets stopRequested on the current runner and does
            // nothing when none exists.
            if (currentRunner != null) {
                EDebug.log("!!! SpeedTest::stopTest()");
                currentRunner.stopRequested = true;
            }
        }

        /**
         * Event handler for receive speed test events
         *
         * @param listener - SpeedTest object for work with speed test events and results
         */
        public static void setOnSpeedTestListener(SpeedTestListener listener) {
            // Kept on the starter for later runs and copied onto a runner already in progress.
            SpeedTestStarter.listener = listener;
            SpeedTestRunner currentRunner = SpeedTestStarter.currentRunner;
            if (currentRunner != null) {
                currentRunner.listener = listener;
            }
        }
    }
    // endregion
}
