/*
 * Dispatches Android Messages to one of several targets, choosing first by the kind fixed at
 * construction and then by each message's what code. For the passive service it records client
 * Messengers and identity strings, answers liveness pings, forwards save requests and moves the
 * collection deadline. For the two speed-test runners it turns status codes and payloads into
 * listener callbacks. For the measurement thread it starts, stops and saves background work. State
 * is shared through static fields of PassiveMeasurementsService, the EventRegistry singleton and
 * fields on the targets, and every message runs on the handler's Looper thread, so a blocking step
 * delays all later messages.
 */
package speedtest.handlers;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.PassiveWorker;

import java.util.ArrayList;
import java.util.Iterator;

import speedtest.SpeedTestRunner;

import speedtest2.WifiSpeedTest;

import app.jobs.LocationWorkerTask;
import app.jobs.EventRegistry;

import app.debug.LocationFinder;
import app.debug.NetworkUtils;

import passive.measure.PassiveMeasurementThread;
import passive.measure.PassiveModule;

/**
 * Single Handler type serving several unrelated targets. The constructor's what value picks the
 * branch: 3 PassiveMeasurementsService, 4 PassiveWorker, 5 SpeedTestRunner, 6 WifiSpeedTest, and
 * any other value a PassiveMeasurementThread. The target must be of the matching type, or the
 * first message throws ClassCastException.
 */
public final class ServiceMessageHandler extends Handler {

    /**
     * Held as Object and cast inside each branch of handleMessage, so its real type must match the
     * kind chosen by what.
     */
    public final Object target;
    // Selects which kind of target this handler serves
    public final int what;

    /**
     * Uses the no-argument Handler constructor, which binds to the calling thread's Looper and
     * throws if that thread has none.
     */
    public ServiceMessageHandler(Object target, int what) {
        this.target = target;
        this.what = what;
    }

    /**
     * Binds to the given Looper, so messages are handled on that Looper's thread, not on the
     * thread that built the handler.
     */
    public ServiceMessageHandler(Object target, Looper looper, int what) {
        super(looper);
        this.target = target;
        this.what = what;
    }

    @Override
    public final void handleMessage(Message message) {
        // The outer switch picks the target kind and the inner one the message code; the same code
        // number means different things in different branches, e.g. what 4 is a ping reply in the
        // service branch but a liveness signal in the worker branch.
        switch (this.what) {
            case 3:
                switch (message.what) {
                    case 1:
                        // Registration: message.obj must be a Bundle carrying the client's tag,
                        // ids and an optional JSON location; missing keys come back as null.
                        String customerTag, customerId, uniqueId, locationStr;
                        customerTag = customerId = uniqueId = locationStr = null;

                        // Parsing sits in its own try so that a bad Bundle or location is only
                        // logged and the replyTo registration below still runs.
                        try {
                            customerTag = ((Bundle)message.obj).getString("customerTag");
                            customerId = ((Bundle)message.obj).getString("customerID");
                            uniqueId = ((Bundle)message.obj).getString("uniqueID");
                            locationStr = ((Bundle)message.obj).getString("locationStr");
                            EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                            EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerId);
                            EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueId);
                            EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                            // The identity strings reach the service's measurement thread only if
                            // that thread already exists; otherwise they are dropped.
                            if (((PassiveMeasurementsService)target).messageHandler != null) {
                                ((PassiveMeasurementsService)target).messageHandler.uniqueId = uniqueId;
                                ((PassiveMeasurementsService)target).messageHandler.customerTag = customerTag;
                                ((PassiveMeasurementsService)target).messageHandler.customerId = customerId;
                            }
                            // A null or empty location string skips parsing, so no location is
                            // pushed to the listener.
                            if (locationStr != null && !locationStr.isEmpty()) {
                                Location location = null;

                                try {
                                    // Gson maps the JSON onto SimpleLocation, which then builds
                                    // the Location; any parse failure is logged and leaves
                                    // location null.
                                    location = new Gson().fromJson(locationStr, SimpleLocation.class).generateLocation();
                                } catch (Exception e) {
                                    EDebug.l(e);
                                }

                                if (location != null) {
                                    if (((PassiveMeasurementsService)target).locationListener != null) {
                                        ((PassiveMeasurementsService)target).locationListener.onLocation(location);
                                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                                    } else {
                                        EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }

                        try {
                            // Clients that send no replyTo are not recorded, but the list of
                            // existing Messengers is still logged.
                            if (message.replyTo != null) {
                                PassiveMeasurementsService.collectedResults.add(message.replyTo);
                            }

                            Iterator<Messenger> iterator = PassiveMeasurementsService.collectedResults.iterator();
                            while(iterator.hasNext()) {
                                Messenger messenger = iterator.next();
                                EDebug.l(messenger.toString());
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                        break;
                    case 2:
                        // Unregisters the client by removing the same replyTo Messenger that
                        // registration added.
                        PassiveMeasurementsService.collectedResults.remove(message.replyTo);
                        break;
                    case 4:
                        Message reply = null;

                        try {
                            // The reply has what 4 and arg1 and arg2 both 1; a handler built with
                            // what 4 treats what 4 as the service being alive and sets
                            // isServiceBound.
                            reply = Message.obtain((Handler)null, 4, 1, 1);
                            // Without a replyTo the send throws, which is caught and only logged.
                            message.replyTo.send(reply);
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                        break;
                    case 5:
                        EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");
                        // Force-save is passed on as what 2 to the measurement thread's own
                        // handler; in the default branch of this class, what 2 calls save().
                        PassiveMeasurementThread thread = ((PassiveMeasurementsService)target).messageHandler;
                        if (thread != null) {
                            Message msg = new Message();
                            msg.what = 2;
                            thread.handler.sendMessage(msg);
                        }
                        break;
                    case 6:
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");
                        // message.obj must be a Bundle here, and no try surrounds this read; a
                        // missing key reads as 0.
                        long newServiceLivingTime = ((Bundle)message.obj).getLong("serviceLivingTime");
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);
                        // Zero or negative values are ignored, leaving both limits unchanged.
                        if (newServiceLivingTime > 0L) {
                            EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + PassiveMeasurementsService.defaultMaxCollectionTime + " | " + PassiveMeasurementsService.maxCollectionTime);
                            // The limit becomes an absolute time: with startTimeMillis 1000 and
                            // serviceLivingTime 5000, both static limits become 6000.
                            PassiveMeasurementsService.defaultMaxCollectionTime = newServiceLivingTime + ((PassiveMeasurementsService)target).startTimeMillis;
                            PassiveMeasurementsService.maxCollectionTime = PassiveMeasurementsService.defaultMaxCollectionTime;
                            EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + PassiveMeasurementsService.defaultMaxCollectionTime + " | " + PassiveMeasurementsService.maxCollectionTime);
                        }
                        break;
                    default:
                        // Unknown codes go to the base Handler, which does nothing with them.
                        super.handleMessage(message);

                }
                break;
            case 4:
                switch (message.what) {
                    case 3:
                        // arg1 carries the counter value, which is only logged.
                        EDebug.l("PassiveWorker:: COUNTER -> " + message.arg1);
                        break;
                    case 4:
                        EDebug.l("PassiveWorker:: SERVICE IS_ALIVE...");
                        ((PassiveWorker)target).isServiceBound = true;
                        break;
                }
                break;
            case 5:
                SpeedTestRunner runner = (SpeedTestRunner) target;
                int msgType = message.what;
                Object data = message.obj;
                try {
                    // With no listener attached every runner event is dropped, including payload
                    // parsing.
                    if (runner.listener != null) {
                        // String.valueOf turns a null payload into the text "null", so logging and
                        // string callbacks never see a null reference.
                        String txtEventData = String.valueOf(data);
                        switch (msgType) {
                            case 1:
                                runner.listener.onTestStarted();
                                break;
                            case 2:
                                runner.listener.onPingStarted();
                                break;
                            case 3:
                                // Ping result payload is an Integer array with the average
                                // round-trip time at index 0 and jitter at index 1.
                                Integer[] splittedMsg = (Integer[]) data;
                                Integer avgRtt = splittedMsg[0];
                                Integer jitter = splittedMsg[1];
                                runner.listener.onPingFinished(avgRtt, jitter);
                                break;
                            case 4:
                                runner.listener.onDownloadTestStarted();
                                break;
                            case 5:
                                // The payload's text form is parsed, so a Double 42.5 and the
                                // String "42.5" both yield 42.5; non-numeric text throws and is
                                // caught below.
                                double avgDwSpeed = Double.parseDouble(txtEventData);
                                runner.listener.onDownloadTestFinished(avgDwSpeed);
                                break;
                            case 6:
                                runner.listener.onUploadTestStarted();
                                break;
                            case 7:
                                double avgULSpeed = Double.parseDouble(txtEventData);
                                runner.listener.onUploadTestFinished(avgULSpeed);
                                break;
                            case 8:
                                runner.listener.onTestFinished((SpeedTestResult)data);
                                break;
                            case 9:
                                EDebug.l("SpeedTestState.TEST_INTERRUPTED -> " + txtEventData);
                                runner.listener.onTestInterrupted(txtEventData);
                                break;
                            case 10:
                                // Download progress payload is a Double array of progress, current
                                // speed and data amount, in that order.
                                Double[] downloadInfo = (Double[])((Double[])data);
                                // Progress is truncated by intValue and capped at 100, e.g. 103.7
                                // becomes 103 and then 100; values below 0 pass through.
                                int progress = downloadInfo[0].intValue();
                                // The speed goes through NetworkUtils.roundDouble with 2, while
                                // the data amount at index 2 is passed on unchanged.
                                double currSpeed = NetworkUtils.roundDouble(downloadInfo[1], 2);
                                if (progress > 100) {
                                    progress = 100;
                                }
                                double testData = downloadInfo[2];
                                runner.listener.onDownloadTestProgress(progress, currSpeed, testData);
                                break;
                            case 11:
                                // Upload progress follows the same layout and capping as download
                                // progress.
                                Double[] uploadInfo = (Double[])((Double[])data);
                                int uploadProgress = uploadInfo[0].intValue();
                                double uploadSpeed = NetworkUtils.roundDouble(uploadInfo[1], 2);
                                if (uploadProgress > 100) {
                                    uploadProgress = 100;
                                }
                                double uploadData = uploadInfo[2];
                                runner.listener.onUploadTestProgress(uploadProgress, uploadSpeed, uploadData);
                                break;
                            case 12:
                            // The three codes report the same failure, and the code itself is passed on
                            // so the listener can tell them apart.
                            case 16:
                            case 17:
                                EDebug.l("SpeedTestState.FETCH_SERVER_ERROR -> " + txtEventData);
                                // The failing code itself (12, 16 or 17) is handed to the
                                // listener, not the payload text.
                                runner.listener.onFetchServerFailed(msgType);
                                break;
                            case 13:
                                runner.listener.onFindingBestServerStarted();
                                break;
                            case 14:
                                EDebug.l("SpeedTestState.TEST_FATAL_ERROR -> " + txtEventData);
                                runner.listener.onTestFatalError(txtEventData);
                                break;
                            case 15:
                                EDebug.l("SpeedTestState.TEST_WARNING -> " + txtEventData);
                                runner.listener.onTestWarning(txtEventData);
                        }
                    }
                } catch (Throwable e) {
                    EDebug.l(e);
                }
                break;
            case 6:
                WifiSpeedTest test = (WifiSpeedTest) target;
                int state = message.what;
                Object eventData = message.obj;

                try {
                    // As with the runner, no listener means every Wi-Fi test event is ignored.
                    if (test.listener != null) {
                        String txtEventData = String.valueOf(eventData);
                        switch (state) {
                            case 1:
                                EDebug.l("WifiSpeedTestState.TEST_STARTED");
                                test.listener.onTestStarted();
                                break;
                            case 2:
                                // A progress payload that is not a Double array is silently
                                // skipped.
                                if (eventData instanceof Double[]) {
                                    // Index order: progress at 0, average speed at 1, the speed
                                    // passed on as the third callback argument at 2; progress is
                                    // truncated and capped at 100.
                                    Double[] arr = (Double[]) eventData;
                                    double avgSpeed = NetworkUtils.roundDouble(arr[1], 2);
                                    int progress = arr[0].intValue();
                                    double otherSpeed = arr[2];
                                    if (progress > 100) {
                                        progress = 100;
                                    }

                                    test.listener.onTestProgress(progress, avgSpeed, otherSpeed);
                                }
                                break;
                            case 3:
                                // A payload that is not a WifiSpeedTestResult, or null, throws
                                // here and the callback is skipped after logging.
                                WifiSpeedTestResult res = (WifiSpeedTestResult) eventData;
                                EDebug.l("WifiSpeedTestState.TEST_FINISHED -> " + res.toString());
                                test.listener.onTestFinished(res);
                                break;
                            case 4:
                                // The payload must be a WifiSpeedTestError; a null one fails on
                                // getMessage and is caught below.
                                EDebug.l("WifiSpeedTestState.TEST_INTERRUPTED -> " + ((WifiSpeedTestError) eventData).getMessage());
                                test.listener.onTestInterrupted((WifiSpeedTestError) eventData);
                                break;
                            case 5:
                                EDebug.l("WifiSpeedTestState.TEST_FATAL_ERROR -> " + ((WifiSpeedTestError) eventData).getMessage());
                                test.listener.onTestFatalError((WifiSpeedTestError) eventData);
                                break;
                            case 6:
                                EDebug.l("WifiSpeedTestState.PING_STARTED");
                                test.listener.onPingStarted();
                                break;
                            case 7:
                                EDebug.l("WifiSpeedTestState.PING_FINISHED -> " + txtEventData);
                                // Only an Integer payload reaches onPingFinished; anything else is
                                // logged and ignored.
                                if (eventData instanceof Integer) {
                                    Integer avgRtt = (Integer) eventData;
                                    test.listener.onPingFinished(avgRtt);
                                }
                                break;
                            case 8:
                                // The warning payload has the same WifiSpeedTestError requirement
                                // as interrupts and fatal errors.
                                EDebug.l("WifiSpeedTestState.TEST_WARNING -> " + ((WifiSpeedTestError) eventData).getMessage());
                                test.listener.onTestWarning((WifiSpeedTestError) eventData);
                        }
                    }
                } catch (Throwable e) {
                    EDebug.l(e);
                }
                break;
            default:
                switch (message.what) {
                    case 0:
                        // Start request: seeds the last location once, then starts any worker
                        // threads that are not running.
                        PassiveMeasurementThread measurementThread = (PassiveMeasurementThread) this.target;
                        // A location already held is kept; only a missing one is replaced by the
                        // last known location and its age.
                        if (measurementThread.lastLocation == null) {
                            measurementThread.lastLocation = LocationFinder.getInstance(measurementThread.context).getLastKnownLocation();
                            measurementThread.locationTimestamp = LocationFinder.getLocationAgeSeconds(measurementThread.lastLocation);
                        }

                        // The shared registry receives the thread's context and location before
                        // its workers start, so they read these values.
                        EventRegistry eventRegistry = EventRegistry.getInstance();
                        eventRegistry.context = measurementThread.context;
                        eventRegistry.lastLocation = measurementThread.lastLocation;
                        // A thread is created only when none exists or the old one has terminated,
                        // so repeated start messages do not spawn duplicates; LocationWorkerTask
                        // is given mode 1 here and 0 for the counter.
                        if (eventRegistry.locationThread == null || eventRegistry.locationThread.getState() == Thread.State.TERMINATED) {
                            eventRegistry.locationThread = new Thread(new LocationWorkerTask(eventRegistry, 1));
                            eventRegistry.locationThread.start();
                        }

                        if (eventRegistry.counterThread == null || eventRegistry.counterThread.getState() == Thread.State.TERMINATED) {
                            eventRegistry.counterThread = new Thread(new LocationWorkerTask(eventRegistry, 0));
                            eventRegistry.counterThread.start();
                        }

                        if (measurementThread.saveThread == null || measurementThread.saveThread.getState() == Thread.State.TERMINATED) {
                            // The in-progress state is broadcast before the save worker starts,
                            // and only when a new worker is actually created.
                            Bundle inData = StringUtils.bundleOf("state", "MHT_IN_PROGRESS");
                            NetworkUtils.sendStateBroadcast(measurementThread.context, inData);
                            // The runnable is given the measurement thread and the value 8.
                            measurementThread.saveThread = new Thread(new passive.measure.PassiveMeasurementRunnable(measurementThread, 8));
                            measurementThread.saveThread.start();
                        } else {
                            EDebug.l("MainHandlerThread::startWorkerThread(): Worker thread already in ACTIVE mode");
                        }
                        break;
                    case 1:
                        // Stop request: arg1 of 1 means a full stop that also ends the registry's
                        // threads and clears its speeds.
                        PassiveMeasurementThread thread = (PassiveMeasurementThread) this.target;
                        int fullStop = message.arg1;

                        try {
                            if (thread.saveThread != null) {
                                // Keep interrupting until the worker has actually finished
                                thread.saveThread.interrupt();
                                // Polls every 50 ms, interrupting each time, until the worker's
                                // state is TERMINATED; the handler's thread blocks for that whole
                                // wait.
                                while (thread.saveThread.getState() != Thread.State.TERMINATED) {
                                    thread.saveThread.interrupt();
                                    Thread.sleep(50L);
                                }

                                // Clearing the reference lets a later start message create a fresh
                                // worker.
                                thread.saveThread = null;
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }

                        if (fullStop == 1) {
                            try {
                                EventRegistry registry = EventRegistry.getInstance();
                                if (registry.locationThread != null) {
                                    // Registry threads are interrupted but not waited on, unlike
                                    // the save worker above.
                                    registry.locationThread.interrupt();
                                    registry.locationThread = null;
                                }

                                if (registry.counterThread != null) {
                                    registry.counterThread.interrupt();
                                    registry.counterThread = null;
                                }

                                // Both speeds are set to -1.0 after a full stop.
                                registry.downloadMbps = -1.0;
                                registry.uploadMbps = -1.0;
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }

                        // modules must be an ArrayList, or this cast throws; each module is reset
                        // before the final save.
                        Iterator<PassiveModule> iterator = ((ArrayList<PassiveModule>) thread.modules).iterator();

                        while(iterator.hasNext()) {
                            PassiveModule module = iterator.next();
                            module.reset();
                        }

                        // Waits 100 ms after resetting the modules before save runs.
                        NetworkUtils.sleepSafely(100L);
                        thread.save();
                        break;
                    case 2:
                        // Save request: calls save without stopping any worker.
                        PassiveMeasurementThread instance2 = (PassiveMeasurementThread) this.target;
                        instance2.save();
                }

        }
    }

}
