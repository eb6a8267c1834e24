/*
 * Runs passive measurement as an Android service. onCreate records the start time and battery
 * capacity, installs a crash handler, opens the active-time lap and hands the work to a
 * PassiveMeasurementTask on a new thread. Clients bind through a Messenger, and the static fields
 * hold state that other components read and write without a service reference, surviving between
 * service instances in the same process. stopOnTimeout, onLowMemory and onTaskRemoved all tear
 * down through finishService2, which stops timers, location, threads and receivers, clears the
 * collected results, then calls stopSelf and onDestroy; onDestroy folds the elapsed lap into the
 * persisted total.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.events.SdkUtils;
import app.jobs.TimerHelper;
import app.location.LocationProvider;
import app.ui.CrashHandler;
import app.ui.LocationResultHandler;

import com.bradania.android.sdk.Public.EDebug;

import passive.measure.CounterStore;
import passive.measure.PassiveMode;
import passive.measure.PassiveMeasurementThread;
import passive.measurement.PassiveBroadcastReceiver;
import passive.measurement.PassiveMeasurementTask;

import speedtest.handlers.ServiceMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class PassiveMeasurementsService extends Service {
    public long startTimeMillis;
    public long locationIntervalMs = 10000;
    public Timer timer;
    /**
     * The handler is bound to this service; onBind returns this messenger's binder, so bound
     * clients reach the service only by messages.
     */
    public final Messenger messenger = new Messenger(new ServiceMessageHandler(this, 3));
    public Thread locationThread = null;
    public Thread counterThread = null;
    public PassiveMeasurementThread messageHandler = null;
    public LocationProvider locationRequest = null;
    public LocationResultHandler locationListener = null;
    public boolean isLocationRequested = false;
    public PassiveBroadcastReceiver stateReceiver = null;
    public PassiveBroadcastReceiver shutdownReceiver = null;
    public static Double lastSpeed = 0d;
    public static String pendingSessionId = null;
    public static Long intervalSeconds = 60L;
    public static Integer sampleCount = 10;

    /**
     * Volatile flags, so a write made on one thread is seen by threads polling them.
     */
    public static volatile boolean isActiveTestRunning = false;
    public static volatile boolean isWifiSpeedTestRunning = false;
    public static Long defaultMaxCollectionTime = null;
    public static Long maxCollectionTime = null;
    public static Long lastCollectionTime = null;
    public static boolean isEnabled = true;
    /**
     * Shared results list; finishService2 empties it during teardown.
     */
    public static final ArrayList collectedResults = new ArrayList<>();

    /**
     * Requests passive location every 10000 ms (10 s) through a helper created with the SC_PASSIVE
     * type, and marks the request as active.
     */
    public final void startLocationUpdates() {
        EDebug.l("@ PassiveMeasurementsService: Start passive location updates");
        locationRequest = SdkUtils.createLocationHelper(getApplicationContext(), "SC_PASSIVE");
        locationListener = new LocationResultHandler(this, 27);
        locationRequest.startLocationUpdates(10000L, locationListener);
        isLocationRequested = true;
    }
    public int restartCount = 0;
    /**
     * Each stage has its own try block, so a failure in one stage, such as unregistering a
     * receiver that was never registered, still lets later stages run. The timer is cancelled
     * first so that no scheduled task fires during teardown.
     */
    public final void finishService2(){

        try {
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }catch (Exception ignore) { }
        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");
            if (locationRequest != null)
                locationRequest.stopLocationUpdates2();
            if (messageHandler != null) {
                messageHandler.quit();
            }
            if (locationRequest != null) {
                locationRequest.stopLocationUpdates2();
            }
            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
            if (counterThread != null) {
                counterThread.interrupt();
                counterThread = null;
            }
            // unregisterReceiver throws for a receiver that is not registered; the catch keeps
            // that from aborting the rest of cleanup.
            try {
                if (stateReceiver != null) unregisterReceiver(stateReceiver);
            } catch (Exception e){
                EDebug.l(e);
            }
            try {
                if (shutdownReceiver != null) unregisterReceiver(shutdownReceiver);
            } catch (Exception ignore){}
            collectedResults.clear();
        } catch (Exception e){
            EDebug.l(e);
        }
        // onDestroy is invoked directly so the active-time lap is saved right away. A later system
        // call to onDestroy adds only the time since this one, because onDestroy restarts the lap.
        try {
            stopSelf();
            onDestroy();
        } catch (Exception e){
            EDebug.l(e);
        }
    }
    /**
     * A charging device is checked against maxCollectionTime; not charging, or an unknown (null)
     * charging state, uses defaultMaxCollectionTime. Both are epoch-millisecond deadlines, so a
     * deadline of 1000 with a current time of 1001 gives true. If the chosen deadline is null,
     * unboxing throws, the catch logs it, the stored flag below is never read, and false is
     * returned.
     */
    public final boolean checkMaxCollectionTime(){
        boolean maxCollectionTimeReached = false;
        try {
            Boolean isCharging = NetworkUtils.isCharging2(getApplicationContext());
            if(isCharging != null && isCharging) {
                if (System.currentTimeMillis() > maxCollectionTime) {
                    maxCollectionTimeReached = true;
                }
            } else {
                if (System.currentTimeMillis() > defaultMaxCollectionTime) {
                    maxCollectionTimeReached = true;
                }
            }

            // The persisted counter flag forces true whatever the clock says, and it also records
            // a debug snapshot.
            PassiveMode store = CounterStore.getInstance().getCounterState(getApplicationContext());
            if(store.reachMaxCollectionTime){
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");
                DebugManager.getInstance().startSnapshot(getApplicationContext(), DebugEvent.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME, null);
                maxCollectionTimeReached = true;
                return maxCollectionTimeReached;
            }
        } catch (Exception e){
            EDebug.l(e);
        }
        return maxCollectionTimeReached;
    }

    // notify the measurement thread, wait briefly, then finish the service
    public final void stopOnTimeout() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");
        try {
            // Message code 2 is posted to the measurement thread's handler, and the 3 s sleep
            // blocks the caller to give that thread time to act before teardown; with no handler,
            // teardown starts at once.
            if (messageHandler != null) {
                Message message = new Message();
                message.what = 2;
                messageHandler.handler.sendMessage(message);
                Thread.sleep(3000L);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        finishService2();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        finishService2();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        finishService2();
    }

    /**
     * Battery capacity read at creation; static, so it is readable without a service reference.
     */
    public static int initialState = 0;
    @Override
    public final void onCreate() {
        super.onCreate();

        startTimeMillis = System.currentTimeMillis();
        initialState = NetworkUtils.getBatteryCapacity(getApplicationContext());

        // This replaces the default handler for every thread in the process, not just the threads
        // this service starts.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), 1));
        EDebug.initWritableLogs(getApplicationContext());

        ((HashMap) TimerHelper.getInstance().lapStarts).put("F_PM_TOTAL_ACTIVE_TIME", System.currentTimeMillis());
        EDebug.l("PassiveMeasurementsService : Start");
        // The measurement runs on its own thread, so onCreate returns without waiting for it; the
        // lap started just above is what onDestroy later closes.
        new Thread(new PassiveMeasurementTask(this, 0)).start();
    }

    @Override
    public final void onDestroy() {
        TimerHelper timerHelper = TimerHelper.getInstance();
        Context applicationContext = getApplicationContext();
        // adds the time since the lap start to the stored total active time
        synchronized (timerHelper) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                if (applicationContext != null) {
                    // Without a recorded lap start, nothing is added or saved.
                    if (((HashMap) timerHelper.lapStarts).containsKey("F_PM_TOTAL_ACTIVE_TIME")
                            && ((HashMap) timerHelper.lapStarts).get("F_PM_TOTAL_ACTIVE_TIME") != null) {
                        long lapStart = (Long) ((HashMap) timerHelper.lapStarts).get("F_PM_TOTAL_ACTIVE_TIME");
                        JSONObject savedLaps = timerHelper.loadLaps(applicationContext);
                        long savedTotal;
                        // A missing or unreadable saved total counts as 0.
                        if (savedLaps.has("F_PM_TOTAL_ACTIVE_TIME")) {
                            try {
                                savedTotal = savedLaps.getLong("F_PM_TOTAL_ACTIVE_TIME");
                            } catch (Exception e) {
                                EDebug.l(e);
                                savedTotal = 0L;
                            }
                        } else {
                            savedTotal = 0L;
                        }
                        // Example: lapStart 1000, now 61000 and a saved total of 5000 give 65000.
                        long total = currentTimeMillis - lapStart + savedTotal;
                        try {
                            savedLaps.put("F_PM_TOTAL_ACTIVE_TIME", total);
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                        // The new total is persisted, and the lap then restarts at the current
                        // time so a repeated onDestroy does not count the same span twice.
                        timerHelper.saveLaps(applicationContext, savedLaps.toString());
                        ((HashMap) timerHelper.lapStarts).put("F_PM_TOTAL_ACTIVE_TIME", System.currentTimeMillis());
                    } else {
                        EDebug.l("@ TimerHelper::saveLap: map != key name");
                    }
                } else {
                    EDebug.l("@ TimerHelper::saveLap: context == null || name == null");
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        try {
            DebugManager.getInstance().startSnapshot(
                    getApplicationContext(),
                    DebugEvent.PASSIVE_SERVICE_ON_DESTROY,
                    null);
        } catch (Exception e){
            EDebug.l(e);
        }
        super.onDestroy();
    }
    @Override
    public final IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public static boolean isActive = false;
}
