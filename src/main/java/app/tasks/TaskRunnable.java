package app.tasks;

import a5.ConstraintsTracker;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.core.WorkManagerProxy;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.jobs.GeofenceHelper;
import app.jobs.UpnpProbe;
import app.metrics.TimerModule;
import app.probe.ProbeWebHolder;
import app.tasks2.MenuPresenter;
import app.tasks2.RawQuery;
import app.tasks2.StatefulView;
import app.tasks2.TaskRunner;
import app.ui.DelegatingRunnable;

import c7.BackgroundTask;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;

import g5.DelegatedFuture;

import j2.AsyncWriter;

import o0.ScrollFling;

import p.MapIterator;

import r8.WorkerHolder;

import v4.FailureResult;
import v4.Logger;
import v4.NetworkType;
import v4.PeriodicWorkRequestBuilder;
import v4.RetryResult;
import v4.UriTriggers;
import v4.WorkConstraints;
import v4.WorkRequest;
import v4.WorkRequestBuilder;
import v4.WorkResult;
import v4.WorkerFactory;

import x3.InvalidationHost;
import x3.ObserverEntry;

import app.config.AppConfig;

import za.SdkBootstrap;
import za.SdkState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Runnable that performs one of several small tasks on {@code target}; {@code kind} selects which.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run(); target must be of the type that branch casts to.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 6 and 10, and any value not listed, fall through to the default branch, which
        // casts target to a0_2. A kind must therefore match the type of target, or the cast throws
        // ClassCastException.
        switch (kind) {
            case 0:
                ((AnimatedDrawable) target).setRunning(true);
                ((AnimatedDrawable) target).invalidateSelf();
                break;
            case 1:
                ((StatefulView) target).completed = null;
                ((StatefulView) target).drawableStateChanged();
                break;
            case 2:
                // dismiss is called only when both the menu view and its presenter exist.
                if (((Toolbar) target).mMenuView != null) {
                    MenuPresenter mp = ((Toolbar) target).mMenuView.mPresenter;
                    if (mp != null) mp.dismiss();
                }
                break;
            case 3:
                autoScrollStep();
                break;
            case 4:
                dispatchPendingValue();
                break;
            case 5:
                ((AsyncWriter) target).flush();
                break;
            case 7:
                {
                    InvalidationHost host = (InvalidationHost) target;
                    Lock readLock = host.tracker.closeLock.readLock();
                    java.util.Set invalidated = null;
                    readLock.lock();
                    try {
                        // The read lock on closeLock keeps the database from closing while it is
                        // read. compareAndSet lets only one run consume a pending refresh. The
                        // pass is skipped while a transaction is already open on the writable
                        // database.
                        if (host.initializeIfNeeded() && host.pendingRefresh.compareAndSet(true, false) && !host.tracker.database.getWritableDb().inTransaction()) {
                            net.dalromex.SupportDatabase writableDb = host.tracker.database.getWritableDb();
                            writableDb.beginTransaction();
                            try {
                                invalidated = readInvalidatedTableIds();
                                writableDb.setTransactionSuccessful();
                            } finally {
                                writableDb.endTransaction();
                            }
                        }
                    } catch (IllegalStateException | android.database.sqlite.SQLiteException e) {
                        android.util.Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    } finally {
                        readLock.unlock();
                    }
                    // Observers are notified only after the read lock is released and the
                    // transaction has ended, so observer callbacks never run inside them.
                    if (invalidated != null && !invalidated.isEmpty()) {
                        synchronized (host.observers) {
                            java.util.Iterator it = host.observers.iterator();
                            while (((MapIterator) it).hasNext()) {
                                Map.Entry entry = (Map.Entry) ((MapIterator) it).next();
                                ObserverEntry observerEntry = (ObserverEntry) entry.getValue();
                                int[] tableIds = observerEntry.tableIds;
                                int length = tableIds.length;
                                java.util.Set triggeredTables = null;
                                for (int j = 0; j < length; j++) {
                                    // tableIds and tableNames are matched by index, so both arrays
                                    // must have the same order and length.
                                    if (invalidated.contains(Integer.valueOf(tableIds[j]))) {
                                        // A single-table observer gets its prebuilt singleTableSet
                                        // instead of a new set on every invalidation.
                                        if (length == 1) {
                                            triggeredTables = observerEntry.singleTableSet;
                                        } else {
                                            if (triggeredTables == null) {
                                                triggeredTables = new java.util.HashSet(length);
                                            }
                                            triggeredTables.add(observerEntry.tableNames[j]);
                                        }
                                    }
                                }
                                // Observers with no invalidated table are not called.
                                if (triggeredTables != null) {
                                    observerEntry.observer.onInvalidated(triggeredTables);
                                }
                            }
                        }
                    }
                    break;
                }
            case 8:
                {
                    Worker w = (Worker) target;
                    try {
                        // Any Throwable, including Errors, goes to the future as an exception, so
                        // the future always completes.
                        WorkResult result = w.doWork();
                        w.mFuture.set(result);
                    } catch (Throwable t) {
                        w.mFuture.setException(t);
                    }
                }
                break;
            case 9:
                {
                    ConstraintTrackingWorker w = (ConstraintTrackingWorker) target;
                    String delegateClassName =
                            w.mWorkerParams
                                    .mInputData
                                    .getString("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                    // There are three failure paths: no delegate class name in the input data, no
                    // worker from the factory, or no stored work spec for this ID. Constraints not
                    // met leads to a retry instead.
                    if (TextUtils.isEmpty(delegateClassName)) {
                        Logger.get().warn(ConstraintTrackingWorker.TAG, "No worker to delegate to.");
                        w.mFuture.set(new FailureResult());
                    } else {
                        Context ctx = w.mAppContext;
                        WorkerParameters params = w.mWorkerParameters;
                        w.mDelegate =
                                WorkerFactory.createWorker(
                                        ctx, delegateClassName, params);
                        if (w.mDelegate == null) {
                            Logger.get().info(ConstraintTrackingWorker.TAG, "No worker to delegate to.");
                            w.mFuture.set(new FailureResult());
                        } else {
                            e5.WorkSpecEntity workSpec =
                                    WorkManagerProxy.getInstance(w.mAppContext)
                                            .workDatabase
                                            .workSpecDao()
                                            .getWorkSpec(w.mWorkerParams.mId.toString());
                            if (workSpec == null) {
                                w.mFuture.set(new FailureResult());
                            } else {
                                ConstraintsTracker tracker =
                                        new ConstraintsTracker(
                                                w.mAppContext,
                                                WorkManagerProxy.getInstance(w.mAppContext).taskExecutor,
                                                w);
                                tracker.setWorkSpecs(Collections.singletonList(workSpec));
                                String workSpecId = w.mWorkerParams.mId.toString();
                                // The delegate is started only on this branch. Its future is
                                // observed on the background executor.
                                if (tracker.isConstrained(workSpecId)) {
                                    Logger.get()
                                            .info(
                                                    ConstraintTrackingWorker.TAG,
                                                    String.format(
                                                            "Constraints met for delegate %s",
                                                            delegateClassName));
                                    try {
                                        DelegatedFuture inner = w.mDelegate.startWork();
                                        inner.addListener(
                                                new TaskRunner(10, w, inner),
                                                w.mWorkerParams.mBackgroundExecutor);
                                    } catch (Throwable t) {
                                        Logger.get()
                                                .info(
                                                        ConstraintTrackingWorker.TAG,
                                                        String.format(
                                                                "Delegated worker %s threw exception in startWork.",
                                                                delegateClassName),
                                                        t);
                                        // mAreConstraintsUnmet is read under mLock. A startWork
                                        // exception therefore becomes a retry if constraints were
                                        // reported unmet, and a failure otherwise.
                                        synchronized (w.mLock) {
                                            if (w.mAreConstraintsUnmet) {
                                                Logger.get()
                                                        .info(ConstraintTrackingWorker.TAG, "Constraints were unmet, Retrying.");
                                                w.mFuture.set(new RetryResult());
                                            } else {
                                                w.mFuture.set(new FailureResult());
                                            }
                                        }
                                    }
                                } else {
                                    Logger.get()
                                            .info(
                                                    ConstraintTrackingWorker.TAG,
                                                    String.format(
                                                            "Constraints not met for delegate %s. Requesting retry.",
                                                            delegateClassName));
                                    w.mFuture.set(new RetryResult());
                                }
                            }
                        }
                    }
                    break;
                }
            case 11:
                {
                    // Only Exceptions are logged and swallowed; Errors still propagate out of
                    // run().
                    try {
                        ((Runnable) target).run();
                    } catch (Exception exception) {
                        android.util.Log.e("TransportRuntime." + "Executor",
                                "Background execution failure.", exception);
                    }
                    break;
                }
            case 12:
                {
                    BackgroundTask t = (BackgroundTask) target;
                    ((d7.SerialExecutor) t.executorProvider)
                            .execute(new DelegatingRunnable(t, 21));
                    break;
                }
            case 13:
                ((WorkerHolder) target).worker.start();
                break;
            case 14:
                // Toast.makeText needs a thread with a Looper, so this kind must run on the UI
                // thread.
                Toast.makeText((Activity) target, "No selected log files", Toast.LENGTH_LONG).show();
                break;
            case 15:
                {
                    // Initialises writable logs and the user ID, then (if background network tests
                    // are enabled) schedules the config, passive and backup workers.
                    NetworkType defaultNetworkType = NetworkType.NOT_REQUIRED;
                    // Log setup and the user ID run before the background-tests check, so they
                    // happen even when scheduling is skipped.
                    Context ctx = (Context) target;
                    try {
                        EDebug.initWritableLogs(ctx);
                        EDebug.setSDKUserID(SdkPreferences.getInstance(ctx).getUniqueId());
                    } catch (Exception ignored) {}

                    // When background network tests are off, no worker, service, alarm or snapshot
                    // is started.
                    if (!SdkPreferences.getInstance(ctx).getBackgroundNetworkTests()) {
                        break;
                    }
                    SdkState state = SdkBootstrap.state;
                    // Each worker is registered in its own try block, so a failure in one still
                    // lets the next be registered.
                    try {
                        if (!AppConfig.getInstance(ctx).backgroundAllowed) {
                            EDebug.log("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                            android.util.Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                        } else {
                            try {
                                new GeofenceHelper(ctx).requestLocationAndRegisterGeofence();
                            } catch (Exception e) {
                                EDebug.logThrowable(e);
                            }
                            UriTriggers triggers = new UriTriggers();
                            NetworkType networkType = NetworkType.CONNECTED;
                            // The config worker repeats every 15 minutes and needs a connected
                            // network; no charging, idle, battery or storage condition applies.
                            WorkConstraints constraints = new WorkConstraints(0);
                            constraints.requiredNetworkType = defaultNetworkType;
                            constraints.triggerContentUpdateDelay = -1L;
                            constraints.triggerMaxContentDelay = -1L;
                            new HashSet<>();
                            constraints.requiresCharging = false;
                            constraints.requiresDeviceIdle = false;
                            constraints.requiredNetworkType = networkType;
                            constraints.requiresBatteryNotLow = false;
                            constraints.requiresStorageNotLow = false;
                            constraints.contentUriTriggers = triggers;
                            constraints.triggerContentUpdateDelay = -1L;
                            constraints.triggerMaxContentDelay = -1L;
                            WorkRequestBuilder builder =
                                    (PeriodicWorkRequestBuilder) new PeriodicWorkRequestBuilder(
                                                    ConfigWorker.class, 15L, TimeUnit.MINUTES)
                                            .setFlexTimeUnit(TimeUnit.MILLISECONDS);
                            builder.workSpec.constraints = constraints;
                            WorkRequest request =
                                    (WorkRequest) ((PeriodicWorkRequestBuilder) builder.addTag("CONFIG_COMMAND_WORKER")).build();
                            WorkManagerProxy.getInstance(ctx)
                                    .registerRequest("CONFIG_COMMAND_WORKER", request);
                            EDebug.log("BaseProbe::initConfigWorker() - job initialized");
                            android.util.Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");
                        }
                    } catch (Exception e) {
                        EDebug.log("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
                    }

                    try {
                        if (!AppConfig.getInstance(ctx).passiveAllowed) {
                            EDebug.log("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                            android.util.Log.d("BRADANIA_SDK_LOG", "02 - permission denied!");
                        } else {
                            // The passive worker repeats every 15 minutes with the builder's
                            // default constraints.
                            WorkRequest request =
                                    (WorkRequest) ((PeriodicWorkRequestBuilder) new PeriodicWorkRequestBuilder(
                                                    PassiveWorker.class, 15L, TimeUnit.MINUTES)
                                            .addTag("PASSIVE_WORKER"))
                                            .build();
                            WorkManagerProxy.getInstance(ctx)
                                    .registerRequest("PASSIVE_WORKER", request);
                            EDebug.log("BaseProbe::initPassiveWorker() - worker initialized");
                            android.util.Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");
                        }
                    } catch (Exception e) {
                        EDebug.log("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
                    }

                    try {
                        UriTriggers triggers = new UriTriggers();
                        // The backup worker repeats every 30 minutes and only on an unmetered
                        // network.
                        NetworkType networkType = NetworkType.UNMETERED;
                        WorkConstraints constraints = new WorkConstraints(0);
                        constraints.requiredNetworkType = defaultNetworkType;
                        constraints.triggerContentUpdateDelay = -1L;
                        constraints.triggerMaxContentDelay = -1L;
                        new HashSet<>();
                        constraints.requiresCharging = false;
                        constraints.requiresDeviceIdle = false;
                        constraints.requiredNetworkType = networkType;
                        constraints.requiresBatteryNotLow = false;
                        constraints.requiresStorageNotLow = false;
                        constraints.contentUriTriggers = triggers;
                        constraints.triggerContentUpdateDelay = -1L;
                        constraints.triggerMaxContentDelay = -1L;
                        WorkRequestBuilder builder =
                                new PeriodicWorkRequestBuilder(BackupWorker.class, 30L, TimeUnit.MINUTES);
                        builder.workSpec.constraints = constraints;
                        WorkRequest request =
                                (WorkRequest) ((PeriodicWorkRequestBuilder) builder.addTag("BackupWorker")).build();
                        WorkManagerProxy.getInstance(ctx).registerRequest("BackupWorker", request);
                        EDebug.log("BaseProbe::initBackupWorker() - job initialized");
                    } catch (Exception e) {
                        EDebug.log("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
                    }
                    // This step always runs once background tests are enabled, even if all three
                    // registrations failed.
                    SdkBootstrap.startServices(ctx);
                    AlarmReceiver.setAlarm2(ctx);
                    DebugManager.getInstance().startSnapshot(ctx, DebugEvent.INIT_SDK, null);
                    break;
                }
            case 16:
                try {
                    // Waits 6 minutes in 60 s sleeps: 360000 / 60000 = 6 sleeps. An interrupt ends
                    // the wait early without any error.
                    long deadline = System.currentTimeMillis() + 360000L;
                    while (System.currentTimeMillis() < deadline) Thread.sleep(60000L);
                } catch (Exception ignored) {}
                break;
            case 17:
                {
                    long startTime = System.currentTimeMillis();
                    UpnpProbe probe = (UpnpProbe) target;
                    long endTime = startTime + probe.durationMs;
                    // The end time is checked only at the top of the loop. With 3 s connect and 3
                    // s read timeouts per request and a 1 s pause, one iteration can take about 13
                    // s, so the loop can run past durationMs.
                    while (System.currentTimeMillis() < endTime) {
                        // RX
                        java.net.HttpURLConnection http = null;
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
                            http.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
                            http.setConnectTimeout(3000);
                            http.setReadTimeout(3000);
                            http.setDoOutput(true);
                            java.io.DataOutputStream wr = new java.io.DataOutputStream(http.getOutputStream());
                            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>";
                            wr.writeBytes(body);
                            wr.flush();
                            wr.close();
                            java.io.InputStream inStreamRx = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
                            java.io.ByteArrayOutputStream resultRx = new java.io.ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStreamRx.read(buffer)) != -1) resultRx.write(buffer, 0, length);
                            bodyRxAsString = resultRx.toString("UTF-8");
                            // Extract value between <NewTotalBytesSent> and </NewTotalBytesSent>
                            String startTag = "<NewTotalBytesSent>";
                            String endTag = "</NewTotalBytesSent>";
                            int startIndex = bodyRxAsString.indexOf(startTag);
                            // When the start tag is missing, startIndex is -1, and indexOf treats
                            // a negative fromIndex as 0. The check below requires both indexes to
                            // be non-negative before substring is used.
                            int endIndex = bodyRxAsString.indexOf(endTag, startIndex);

                            String totalBytes = "";
                            if (startIndex >= 0 && endIndex >= 0) {
                                totalBytes = bodyRxAsString.substring(startIndex + startTag.length(), endIndex);
                            }

                            // The listener gets code 200 for bytes sent, even when totalBytes is
                            // empty because no tag was found.
                            if (probe.listener != null) {
                                probe.listener.onResult(200, totalBytes);
                            }
                        } catch (Throwable tx) {
                            // Failures are appended to status rather than thrown, so the loop
                            // continues; tag 3 marks the sent-bytes request.
                            probe.status = probe.status + "[UPnPIS:3]" + tx.getMessage() + ";";
                        } finally {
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

                            if (probe.listener != null) {
                                // Code 100 marks the bytes-received result.
                                probe.listener.onResult(100, totalBytes);
                            }
                        } catch (Throwable tx) {
                            // Tag 4 marks a failure of the received-bytes request.
                            probe.status = probe.status + "[UPnPIS:4]" + tx.getMessage() + ";";
                        } finally {
                            if (http != null) http.disconnect();
                            http = null;
                        }
                        // A 1 s pause between polling rounds.
                        NetworkUtils.sleepSafely(1000L);
                    }
                    break;
                }
            case 18:
                try {
                    // -1 means no start time yet, so only the first call records startTime; every
                    // call increments collectingTime.
                    if (((TimerModule) target).startTime == -1L) {
                        ((TimerModule) target).startTime = System.currentTimeMillis();
                    }
                    ((TimerModule) target).collectingTime++;
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                break;
            case 19:
                ((ProbeWebHolder) target).webView.destroy();
                ((ProbeWebHolder) target).webView = null;
                break;
            case 20:
                io.flutter.plugin.platform.z_2 c20 = (io.flutter.plugin.platform.z_2) target;
                // Posted with a 128 ms delay.
                c20.a.postDelayed(
                        c20.b, 128);
                break;
            default:
                // Removes the captured OnDrawListener from its view's ViewTreeObserver.
                io.flutter.plugin.platform.a0_2 c21 = (io.flutter.plugin.platform.a0_2) target;
                c21.a.getViewTreeObserver().removeOnDrawListener(c21);
                break;
        }
    }

    private void autoScrollStep() {
        ScrollFling f = (ScrollFling) target;
        if (!f.scrolling) return;
        // On the first step the scroller is reset: start and last time become now, and finishTime
        // is set to -1 (not finishing).
        if (f.needsStart) {
            f.needsStart = false;
            o0.ScrollState s = f.scroller;
            long now = s.startTime = AnimationUtils.currentAnimationTimeMillis();
            s.finishTime = -1L;
            s.lastTime = now;
            s.stopValue = 0.5F;
        }
        o0.ScrollState s = f.scroller;
        // Scrolling stops once the finish time plus duration has passed, or when shouldContinue()
        // is false.
        if (s.finishTime > 0L && AnimationUtils.currentAnimationTimeMillis() > s.finishTime + s.duration
                || !f.shouldContinue()) {
            f.scrolling = false;
            return;
        }
        // The cancel event is sent at most once per needsCancel request and recycled right after
        // use.
        if (f.needsCancel) {
            f.needsCancel = false;
            // Send a cancel event so the target view drops its current touch sequence.
            long eventTime = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
            f.view.onTouchEvent(cancel);
            cancel.recycle();
        }
        // A lastTime of 0 means start() never ran, so elapsed time would be meaningless.
        if (s.lastTime == 0L) {
            throw new RuntimeException("Cannot compute scroll delta before calling start()");
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        float t = s.computeProgress(now);
        long elapsed = now - s.lastTime;
        s.lastTime = now;
        // The factor 4t(1 - t) is 0 at t = 0 and t = 1 and peaks at 1 when t = 0.5. For example,
        // 16 ms elapsed at t = 0.5 with multiplier 2 gives 16 * 1 * 2 = 32; the int cast truncates
        // toward zero.
        int delta = (int) (elapsed * (t * 4.0F + -4.0F * t * t) * s.multiplier);
        f.list.scrollListBy(delta);
        // Reposting itself keeps the scroll loop running one step per animation frame until
        // scrolling is cleared above.
        f.view.postOnAnimation(this);
    }

    private void dispatchPendingValue() {
        Object value;
        // Taking the pending value and resetting it to NOT_SET under mDataLock means a concurrent
        // post either lands in this dispatch or leaves a new pending value. setValue then runs
        // outside the lock.
        synchronized (((LiveData) target).mDataLock) {
            value = ((LiveData) target).mPendingData;
            ((LiveData) target).mPendingData = LiveData.NOT_SET;
        }
        ((LiveData) target).setValue(value);
    }

    /**
     * Returns the IDs from column 0 of every row with invalidated = 1. refresher.markRead() is
     * called only when at least one row was found; an empty set leaves it untouched.
     */
    public final java.util.HashSet readInvalidatedTableIds() {
        java.util.HashSet tables = new java.util.HashSet<>();
        x3.InvalidationTracker tracker = ((InvalidationHost) target).tracker;
        RawQuery query = new RawQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;");
        tracker.ensureInitialized();
        tracker.ensureOpen();
        Cursor c = tracker.database.getWritableDb().query(query);
        try {
            while (c.moveToNext()) {
                tables.add(Integer.valueOf(c.getInt(0)));
            }
        } finally {
            c.close();
        }
        if (!tables.isEmpty()) {
            ((InvalidationHost) target).refresher.markRead();
        }
        return tables;
    }
}
