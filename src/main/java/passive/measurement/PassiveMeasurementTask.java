/*
 * Runs one of three jobs for a PassiveMeasurementsService, chosen by mode. All three share that
 * service's fields and the static fields of PassiveMeasurementsService. Mode 0 checks permissions
 * and settings, copies passive-measurement config into static fields with fallback deadlines,
 * registers two PassiveBroadcastReceivers and starts a mode-1 task on its own thread. It then
 * starts or renews the PassiveMeasurementThread singleton, waits for its handler, starts location
 * updates and schedules a repeating ServiceTimerTask. Mode 1 wakes each minute to stop the service
 * once the deadline passes, restart location updates when needed and notify registered messengers.
 * Any other mode sleeps, then hands on the last location or posts to the handler that mode 0
 * installed.
 */
package passive.measurement;

import app.config.AppConfig;

import android.content.IntentFilter;
import android.location.Location;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import app.debug.NetworkUtils;
import app.debug.ConfigUtils;
import app.debug.SdkPreferences;
import app.debug.DebugEvent;
import app.debug.DebugManager;

import geo.LocationUtils;

import tasks.ServiceTimerTask;

import speedtest.handlers.StringUtils;

import passive.measure.PassiveMeasurementThread;
import passive.measure.PassiveModule;

public final class PassiveMeasurementTask implements Runnable {
    // 0: initializes the service, 1: observer loop, otherwise: delayed location check
    public final int mode;
    public final PassiveMeasurementsService service;

    public PassiveMeasurementTask(PassiveMeasurementsService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.mode != 0) {
            if (this.mode != 1) {
                try {
                    // Sleeps for service.locationIntervalMs milliseconds, which mode 0 sets from the max valid
                    // location time. An interrupt here ends the check with nothing sent.
                    Thread.sleep(this.service.locationIntervalMs);
                    // The location is read only after the sleep, so a fix obtained during the wait
                    // is the one used.
                    Location lastLocation = LocationUtils.getLastLocation(this.service.getApplicationContext());
                    // A location is passed on only when both it and service.locationListener exist.
                    // Otherwise, and only if isEnabled is set, a message with what=1 and arg1=1
                    // goes to the handler of messageHandler.
                    if (lastLocation != null && this.service.locationListener != null) {
                        this.service.locationListener.onLocation(lastLocation);
                        return;
                    } else if (PassiveMeasurementsService.isEnabled) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 1;
                        this.service.messageHandler.handler.sendMessage(message);
                        return;
                    } else {
                        return;
                    }
                } catch (InterruptedException ignored) {
                    return;
                } catch (Exception e) {
                    EDebug.l(e);
                    return;
                }
            }
            // The loop ends on interrupt or once checkMaxCollectionTime() is true. It is checked both
            // before and after each 60-second sleep, so stopOnTimeout() runs without waiting a
            // further minute.
            while (!Thread.interrupted()) {
                // restartCount counts loop passes and is sent as arg1 of message 3 to every registered
                // messenger.
                this.service.restartCount++;
                // This is the static list itself, not a copy, so the removals below change it for
                // every reader.
                ArrayList messengers = PassiveMeasurementsService.collectedResults;
                EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + messengers.size() + " counter: " + this.service.restartCount);
                if (this.service.checkMaxCollectionTime()) {
                    this.service.stopOnTimeout();
                    return;
                }
                try {
                    // Any exception here, including an interrupt, ends the loop without calling
                    // stopOnTimeout().
                    Thread.sleep(60000L);
                } catch (Exception e) {
                    EDebug.l(e);
                    return;
                }
                try {
                    if (this.service.checkMaxCollectionTime()) {
                        this.service.stopOnTimeout();
                        return;
                    } else if (!this.service.isLocationRequested) {
                        this.service.startLocationUpdates();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                // Walking from the last index down lets remove(size) drop a messenger whose
                // process is gone without shifting the indices still to visit. For example, with
                // three messengers, removing index 2 leaves indices 1 and 0 in place.
                for (int size = messengers.size() - 1; size >= 0; size--) {
                    try {
                        ((Messenger) messengers.get(size)).send(Message.obtain(null, 3, this.service.restartCount, 0));
                    } catch (RemoteException ignored) {
                        messengers.remove(size);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        } else {
            PassiveMeasurementsService measurementsService = this.service;
            try {
                // Each failed precondition calls finishService2() and returns before any receiver, thread or
                // timer is set up.
                if (!AppConfig.getInstance(measurementsService.getApplicationContext()).passiveWorkerPermitted) {
                    EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");
                    measurementsService.finishService2();
                    return;
                }
                if (AppConfig.getInstance(measurementsService.getApplicationContext()).testsWithWifiConnectionOnly && !NetworkUtils.isWifiConnected(measurementsService.getApplicationContext())) {
                    EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");
                    measurementsService.finishService2();
                    return;
                } else if (!SdkPreferences.getInstance(measurementsService.getApplicationContext()).getBackgroundNetworkTests()) {
                    EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");
                    measurementsService.finishService2();
                    return;
                } else if (!LocationUtils.hasLocationPermission(measurementsService.getApplicationContext())) {
                    EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");
                    measurementsService.finishService2();
                    return;
                } else {
                    Config config = ConfigUtils.getConfig2(measurementsService.getApplicationContext(), null);
                    if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                        // lastCollectionTime is later used unscaled as the timer period in
                        // milliseconds. The session times below, by contrast, are seconds turned
                        // into milliseconds.
                        PassiveMeasurementsService.lastCollectionTime = config.getSettings().getPassiveMeasurement().getActiveLocationTime(measurementsService.getApplicationContext());
                        if (PassiveMeasurementsService.defaultMaxCollectionTime == null) {
                            // Each deadline is set only while it is null, and because it is static
                            // it survives a later mode-0 run in the same process. For example, a
                            // session time of 600 gives now + 600000 ms.
                            PassiveMeasurementsService.defaultMaxCollectionTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(measurementsService.getApplicationContext()).intValue() * 1000L);
                        }
                        if (PassiveMeasurementsService.maxCollectionTime == null) {
                            // The in-charging session time goes through the same
                            // seconds-to-milliseconds step, e.g. 300 gives now + 300000 ms.
                            PassiveMeasurementsService.maxCollectionTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(measurementsService.getApplicationContext()) * 1000L);
                        }
                        // The value is converted from seconds to milliseconds, so a max valid
                        // location time of 30 becomes a 30000 ms sleep in the delayed location
                        // check.
                        measurementsService.locationIntervalMs = config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(measurementsService.getApplicationContext()) * 1000L;
                        // Each optional ping setting is copied only when present. A null leaves
                        // whatever value the static field already holds.
                        if (config.getSettings().getPassiveMeasurement().isEnablePingModule != null) {
                            PassiveMeasurementsService.isActive = config.getSettings().getPassiveMeasurement().isEnablePingModule;
                        }
                        if (config.getSettings().getPassiveMeasurement().pingCount != null) {
                            PassiveMeasurementsService.sampleCount = config.getSettings().getPassiveMeasurement().pingCount;
                        }
                        if (config.getSettings().getPassiveMeasurement().pingHost != null) {
                            PassiveMeasurementsService.pendingSessionId = config.getSettings().getPassiveMeasurement().pingHost;
                        }
                        if (config.getSettings().getPassiveMeasurement().pingTimeout != null) {
                            // pingTimeout is multiplied by 1000 before it is stored, so 5 becomes
                            // 5000.
                            PassiveMeasurementsService.intervalSeconds = config.getSettings().getPassiveMeasurement().pingTimeout * 1000L;
                        }
                    }
                }
            } catch (Exception e) {
                // A config failure is only logged. Setup goes on, and the fallbacks below fill any
                // deadline that is still null.
                EDebug.l(e);
            }
            // The fallback is 540000 ms, which is 9 minutes from now, used for whichever deadline
            // the config did not set.
            if (PassiveMeasurementsService.defaultMaxCollectionTime == null) {
                PassiveMeasurementsService.defaultMaxCollectionTime = System.currentTimeMillis() + 540000L;
            }
            if (PassiveMeasurementsService.maxCollectionTime == null) {
                PassiveMeasurementsService.maxCollectionTime = System.currentTimeMillis() + 540000L;
            }
            NetworkUtils.sendStateBroadcast(measurementsService.getApplicationContext(), StringUtils.bundleOf("state", "PMS_STARTED"));
            DebugManager.getInstance().startSnapshot(measurementsService.getApplicationContext(), DebugEvent.PASSIVE_SERVICE_START, null);
            // The mode-1 receiver follows active tests and the location-required switch. The
            // mode-0 receiver below listens on the state action for the start and finish of a
            // Wi-Fi speed test.
            measurementsService.stateReceiver = new PassiveBroadcastReceiver(measurementsService, 1);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
            intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
            intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");
            measurementsService.registerReceiver(measurementsService.stateReceiver, intentFilter, 4);
            measurementsService.shutdownReceiver = new PassiveBroadcastReceiver(measurementsService, 0);
            measurementsService.registerReceiver(measurementsService.shutdownReceiver, new IntentFilter("com.bradania.android.sdk.STATE"), 4);
            // These three checks only choose log lines. hasDbLocation is looked up only when
            // permission or the location setting is missing. For example, with location switched
            // off and a stored last location, both the not_enabled and db_location lines are
            // logged.
            boolean hasLocationPermission = LocationUtils.hasLocationPermission(measurementsService.getApplicationContext());
            boolean isLocationEnabled = LocationUtils.isLocationEnabled(measurementsService.getApplicationContext());
            boolean hasDbLocation = (!hasLocationPermission || !isLocationEnabled) && LocationUtils.getLastLocation(measurementsService.getApplicationContext()) != null;
            if (!hasLocationPermission) {
                EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
            }
            if (!isLocationEnabled) {
                EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
            }
            if (hasDbLocation) {
                EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
            }
            if ((!hasLocationPermission || !isLocationEnabled) && !hasDbLocation) {
                EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
            }
            // The observer runs on its own thread, kept in counterThread, while this run carries
            // on with setup.
            measurementsService.counterThread = new Thread(new PassiveMeasurementTask(measurementsService, 1));
            measurementsService.counterThread.start();
            // A singleton that is alive or not yet started is reused as is. A terminated one has
            // its modules reset and cleared and is then replaced, because a finished Thread cannot
            // be started again.
            PassiveMeasurementThread passiveMeasurementThread = PassiveMeasurementThread.instance;
            if (passiveMeasurementThread == null) {
                PassiveMeasurementThread.instance = new PassiveMeasurementThread();
            } else if (passiveMeasurementThread.getState() == Thread.State.TERMINATED) {
                ArrayList modules = PassiveMeasurementThread.instance.modules;
                if (modules != null && !modules.isEmpty()) {
                    Iterator it = PassiveMeasurementThread.instance.modules.iterator();
                    while (it.hasNext()) {
                        ((PassiveModule) it.next()).reset();
                    }
                    PassiveMeasurementThread.instance.modules.clear();
                }
                PassiveMeasurementThread.instance = new PassiveMeasurementThread();
            }
            measurementsService.messageHandler = PassiveMeasurementThread.instance;
            // The context is assigned before start(), so it is already in place when the thread
            // begins.
            measurementsService.messageHandler.context = measurementsService.getApplicationContext();
            try {
                measurementsService.messageHandler.start();
                // Polls every 10 ms until the thread has created its handler, so later delayed
                // location checks can post to it. An exception from start() or from the sleep ends
                // the wait and is only logged.
                while (measurementsService.messageHandler.handler == null) {
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            // Location updates begin only after the handler wait above has ended.
            measurementsService.startLocationUpdates();
            Long activeLocationTime = PassiveMeasurementsService.lastCollectionTime;
            // The timer is scheduled only for a positive lastCollectionTime. Any earlier timer is cancelled first
            // so two never run together.
            if (activeLocationTime != null && activeLocationTime > 0L) {
                try {
                    Timer timer = measurementsService.timer;
                    if (timer != null) {
                        timer.cancel();
                        measurementsService.timer = null;
                    }
                } catch (Exception ignored) {
                }
                // For example, a lastCollectionTime of 60000 runs ServiceTimerTask right away and
                // then once every minute.
                measurementsService.timer = new Timer();
                // The first run is immediate (delay 0), then it repeats every lastCollectionTime milliseconds.
                measurementsService.timer.schedule(new ServiceTimerTask(measurementsService, 1), 0L, PassiveMeasurementsService.lastCollectionTime.longValue());
            }
        }
    }
}
