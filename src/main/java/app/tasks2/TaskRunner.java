package app.tasks2;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.bus.BusHolder;
import app.collections.EntryIterator;
import app.concurrent.FutureUtils;
import app.config.ConfigWorkerRef;
import app.config.DescriptionBuilder;
import app.crypto.CipherUtil;
import app.dispatch.ErrorDispatcher;
import app.events.Closer;
import app.events.ListenerHolder;
import app.events.ListenerKey;
import app.events.Registry;
import app.filepick.FilePickerDelegate;
import app.filepick.PickedFile;
import app.filepick.SelectedItemsHelper;
import app.io.ReleaseTarget;
import app.jobs.EventRegistry;
import app.jobs.TrafficMonitor;
import app.loader.LoadTask;
import app.location.FusedLocationHelper;
import app.location.PassiveLocationHelper;
import app.log.Logger;
import app.log.RetryResult;
import app.metrics.CallBlockCollector;
import app.metrics.CallBlockRecord;
import app.metrics.CellStateModule;
import app.metrics.CounterBlockData;
import app.metrics.JsonBlockData;
import app.metrics.NetworkCounters;
import app.metrics.NetworkStateCounters;
import app.metrics.CellMobilityCounters;
import app.metrics.DataStateCounters;
import app.metrics.SignalModule;
import app.metrics.SparseCounterBlockData;
import app.metrics.StateStack;
import app.metrics.ThroughputModule;
import app.metrics.VoiceStats;
import app.metrics.VoiceTrafficAndQualityModule;
import app.notify.Subscriber;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.probe.ProbeCommands;
import app.recreate.LifecycleTracker;
import app.recreate.StopHelper;
import app.result.WorkResult;
import app.scheduler.Scheduler;
import app.scheduler.SchedulerRef;
import app.session.ScanSession;
import app.source.ValueSource;
import app.ui.ErrorContext;
import app.util.LocationUtils;
import app.view.ViewTransition;
import app.view.ViewTransitionListener;
import app.work.WorkItem;
import passive.measure.PhoneUtils;
import speedtest.handlers.StringUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * One Runnable covering many unrelated tasks chosen by kind. owner and payload are cast per kind,
 * so a wrong pairing fails with ClassCastException only when run.
 */
public final class TaskRunner implements Runnable {

    public final Object owner;
    public final Object payload;
    public final int kind;

    public TaskRunner(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Same fields as the other constructor with the arguments in a different order. Both accept
     * any Object, so the compiler cannot catch swapped arguments.
     */
    public TaskRunner(Object payload, Object owner, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Ends the view transition, then keeps the state only when the view is attached to a window.
     */
    private void restoreViewState() {
        PacketStats packetStats = (PacketStats) owner;
        ViewTransition viewTrans = packetStats.transition;
        if (viewTrans != null) {
            ViewTransitionListener listener = viewTrans.listener;
            if (listener != null) {
                listener.onTransitionEnd(viewTrans);
            }
        }

        View view = (View) packetStats.view;
        if (view != null && view.getWindowToken() != null) {
            ModuleCounter popup = (ModuleCounter) payload;
            // A state that is not ready is applied with zeros and kept only if it has something
            // pending. Otherwise nothing is kept.
            if (!popup.isReady()) {
                if (popup.pending != null) {
                    popup.apply(0, 0, false, false);
                    packetStats.restoredState = popup;
                }
            } else {
                packetStats.restoredState = popup;
            }
        }

        // pendingState is cleared on every path, including a detached view.
        packetStats.pendingState = null;
    }

    /**
     * Calls stopWithReason when it exists, otherwise stopPlain. payload is the receiver and owner
     * is the first argument.
     */
    private void stopActivity() {
        Object args1 = owner;
        Object args2 = payload;
        try {
            Method stopWithReason = StopHelper.stopWithReason;
            if (stopWithReason != null) {
                stopWithReason.invoke(args2, args1, Boolean.FALSE, "AppCompat recreation");
            } else {
                StopHelper.stopPlain.invoke(args2, args1, Boolean.FALSE);
            }
        } catch (RuntimeException e) {
            // Only a plain RuntimeException whose message starts with "Unable to stop" propagates,
            // and subclasses are swallowed. Exceptions thrown inside the invoked method arrive
            // wrapped in InvocationTargetException and take the logging branch.
            if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                throw e;
            }
        } catch (Throwable e) {
            Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e);
        }
    }

    /**
     * Sends the result to the cancel or complete callback depending on the cancelled flag.
     */
    private void dispatchResult() {
        LoadTask loadTask1 = (LoadTask) owner;
        Object taskResult = payload;
        if (loadTask1.cancelled.get()) {
            loadTask1.loader.dispatchOnCancelled(loadTask1, taskResult);
        } else {
            loadTask1.loader.dispatchOnLoadComplete(loadTask1, taskResult);
        }
        // The state becomes 3 only after the callback, so the callback still sees the previous
        // state.
        loadTask1.state = 3;
    }

    /**
     * Walks the listener keys under the collection's lock. The getClass() call throws
     * NullPointerException on a null key.
     */
    private void drainListeners() {
        ListenerHolder listenerHolder = (ListenerHolder) owner;
        Registry registry = (Registry) listenerHolder.source.registry;
        synchronized(registry.listeners) {
            EntryIterator it = (EntryIterator) registry.listeners.iterator();
            while(it.hasNext()) {
                ListenerKey key = (ListenerKey) ((Map.Entry) it.next()).getKey();
                key.getClass();
            }

        }
    }

    /**
     * close() runs even if the task throws, and the exception still propagates afterwards.
     */
    private void runAndRelease() {
        Object closer = owner;
        try {
            ((Runnable) payload).run();
        } finally {
            ((Closer) closer).close();
        }
    }

    private void scheduleWork() {
        Logger log = Logger.getInstance();
        String tag = SchedulerRef.tag;
        Object objArr[] = {((WorkItem) payload).name};
        String msg = String.format("Scheduling work %s", objArr);
        log.info(tag, msg);

        Scheduler scheduler = ((SchedulerRef) owner).scheduler;
        // The single item is wrapped in an array for schedule().
        WorkItem workItem[] = { (WorkItem) payload };
        scheduler.schedule(workItem);
    }

    private void notifyCallbacks() {
        for (Subscriber subscriber : (List<Subscriber>) payload) {
            // The value is re-read for each subscriber, so a change during the loop reaches the
            // later subscribers.
            Object value = ((ValueSource) owner).current;
            subscriber.value = value;
            subscriber.notifyWith(subscriber.key, value);
        }
    }

    /**
     * Handles a file picker result. It tries, in order: the multi-select ClipData, a single data
     * URI (a file or a "dir" tree), and the "selectedItems" extra. When none is present, it
     * reports "unknown_activity" or "unknown_path".
     */
    private void handleFilePickResult() {
        Intent intent = (Intent) payload;
        Object fpd = owner;
        if (intent == null) {
            FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
            filePicker.deliverError("unknown_activity", "Unknown activity error, please fill an issue.");
            return;
        }

        ArrayList<PickedFile> fileList = new ArrayList<>();
        ClipData clipData = intent.getClipData();

        // Multi-pick always delivers a list, which may be empty. Items whose conversion returns
        // null are dropped without error, and the log index still counts them.
        if (clipData != null) {
            int numFiles = intent.getClipData().getItemCount();
            for (int x = 0; x < numFiles; x++) {
                Uri uri = intent.getClipData().getItemAt(x).getUri();
                FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
                if (Objects.equals(filePicker.mimeType, "image/*") && filePicker.maxSize > 0) {
                    uri = LocationUtils.resolveScaledUri(uri, filePicker.maxSize, filePicker.activity.getApplicationContext());
                }
                PickedFile file = LocationUtils.toPickedFile(filePicker.activity, uri, filePicker.options);
                if (file != null) {
                    fileList.add(file);
                    Log.d("FilePickerDelegate", "[MultiFilePick] File #" + x + " - URI: " + uri.getPath());
                }
            }
            FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
            int unused = FilePickerDelegate.requestCode;
            filePicker.deliverResult(fileList);
            return;
        }

        if (intent.getData() != null) {
            Uri uri2 = intent.getData();
            FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
            if (Objects.equals(filePicker.mimeType, "image/*") && filePicker.maxSize > 0) {
                uri2 = LocationUtils.resolveScaledUri(uri2, filePicker.maxSize, filePicker.activity.getApplicationContext());
            }
            // mimeType must be non-null here, unlike the null-tolerant Objects.equals check above.
            if (filePicker.mimeType.equals("dir")) {
                Uri tree = DocumentsContract.buildDocumentUriUsingTree(uri2, DocumentsContract.getTreeDocumentId(uri2));
                Log.d("FilePickerDelegate", "[SingleFilePick] File URI:" + tree.toString());
                String path = null;
                // Below API 30, Downloads-provider ids map as follows. "downloads" gives the
                // public Downloads directory. An "msd:" or "msf:" id gives Downloads joined with
                // the resolved path. "raw:" gives the text between the first and second colon. Any
                // other id gives null and ends in "unknown_path".
                if (Build.VERSION.SDK_INT < 30 && "com.android.providers.downloads.documents".equals(tree.getAuthority())) {
                    String id = DocumentsContract.getDocumentId(tree);
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    if (!id.equals("downloads")) {
                        if (id.matches("^ms[df]\\:.*")) {
                            path = StringUtils.joinPath(path, "/", LocationUtils.resolveSpecialPath(filePicker.activity, tree));
                        } else if (id.startsWith("raw:")) {
                            path = id.split(":")[1];
                        } else {
                            path = null;
                        }
                    }
                } else {
                    // A tree id such as "primary:Documents/Sub" gives the volume id "primary" and
                    // the relative part "Documents/Sub".
                    String[] split = DocumentsContract.getTreeDocumentId(tree).split(":");
                    String volumeID = split.length > 0 ? split[0] : null;

                    try {
                        StorageManager storageManager = (StorageManager) filePicker.activity.getSystemService(Context.STORAGE_SERVICE);
                        Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                        Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                        Method getUuid = storageVolumeClazz.getMethod("getUuid");
                        Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                        Object resultObj = getVolumeList.invoke(storageManager);

                        if (resultObj != null) {
                            int length = Array.getLength(resultObj);
                            for (int i = 0; i < length; i += 1) {
                                Object storageVolumeElement = Array.get(resultObj, i);
                                String uuid = (String) getUuid.invoke(storageVolumeElement);
                                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                                // When the volume id is "primary", the first volume whose
                                // isPrimary() returns non-null is taken, whether that value is
                                // true or false. Other ids must equal the volume UUID.
                                if (primary != null && "primary".equals(volumeID)) {
                                    path = LocationUtils.volumePathOf(storageVolumeClazz, storageVolumeElement);
                                    break;
                                }
                                if (uuid != null && uuid.equals(volumeID)) {
                                    path = LocationUtils.volumePathOf(storageVolumeClazz, storageVolumeElement);
                                    break;
                                }
                            }
                        }
                    } catch (Exception unused) {
                    }

                    // If the lookup finds no volume, or the reflection throws, the result is
                    // File.separator, not an error.
                    if (path == null) {
                        path = File.separator;
                    } else {
                        String separator = File.separator;
                        if (path.endsWith(separator)) {
                            path = path.substring(0, path.length() - 1);
                        }
                        String[] split2 = DocumentsContract.getTreeDocumentId(tree).split(":");
                        String tmp = separator;
                        // String.split never yields null elements, so tmp is the part after the
                        // colon when there is one, else the separator. "primary:" splits to one
                        // element, so tmp becomes "/", then "" after trimming, and only the volume
                        // root is returned.
                        if (split2.length >= 2 && (tmp = split2[1]) == null) {
                            tmp = separator;
                        }
                        if (tmp.endsWith(separator)) {
                            tmp = tmp.substring(0, tmp.length() - 1);
                        }
                        // Trailing separators are trimmed before joining. Example:
                        // "/storage/emulated/0/" and "Documents/" become "/storage/emulated/0" and
                        // "Documents". An empty relative part leaves the volume root alone.
                        if (tmp.length() > 0) {
                            if (tmp.startsWith(separator)) {
                                path = StringUtils.appendPath(path, tmp);
                            } else {
                                path = StringUtils.joinPath(path, separator, tmp);
                            }
                        }
                    }
                }
                if (path != null) {
                    filePicker.deliverResult(path);
                } else {
                    filePicker.deliverError("unknown_path", "Failed to retrieve directory path.");
                }
            } else {
                // A single non-directory pick that cannot be converted reports "unknown_path"
                // rather than an empty list.
                PickedFile file = LocationUtils.toPickedFile(filePicker.activity, uri2, filePicker.options);
                if (file != null) {
                    fileList.add(file);
                }
                if (!fileList.isEmpty()) {
                    Log.d("FilePickerDelegate", "File path:" + fileList.toString());
                    filePicker.deliverResult(fileList);
                } else {
                    filePicker.deliverError("unknown_path", "Failed to retrieve path.");
                }
            }
            return;
        }
        // A result with no ClipData, no data and no extras is reported as "unknown_activity".
        if (intent.getExtras() == null) {
            ((FilePickerDelegate) fpd).deliverError("unknown_activity", "Unknown activity error, please fill an issue.");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras.keySet().contains("selectedItems")) {
            FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
            int unused2 = FilePickerDelegate.requestCode;
            Objects.requireNonNull(filePicker);
            ArrayList<Parcelable> selectedItems;
            // From API 33 the typed getter goes through the helper. Older releases use the untyped
            // getParcelableArrayList.
            if (Build.VERSION.SDK_INT >= 33) {
                selectedItems = SelectedItemsHelper.getSelectedItems(extras);
            } else {
                selectedItems = extras.getParcelableArrayList("selectedItems");
            }
            if (selectedItems != null) {
                int x2 = 0;
                // Non-Uri entries are skipped but still advance x2, so logged indices match
                // positions in the extra. A null list delivers an empty result.
                for (Parcelable item : selectedItems) {
                    if (item instanceof Uri) {
                        Uri uri3 = (Uri) item;
                        PickedFile pickedFile = LocationUtils.toPickedFile(filePicker.activity, uri3, filePicker.options);
                        if (pickedFile != null) {
                            fileList.add(pickedFile);
                            Log.d("FilePickerDelegate", "[MultiFilePick] File #" + x2 + " - URI: " + uri3.getPath());
                        }
                    }
                    x2++;
                }
            }
            filePicker.deliverResult(fileList);
            return;
        }
        // Extras without "selectedItems" report "unknown_path".
        FilePickerDelegate filePicker = (FilePickerDelegate) fpd;
        int unused3 = FilePickerDelegate.requestCode;
        filePicker.deliverError("unknown_path", "Failed to retrieve path from bundle.");
    }

    /**
     * Runs the probe on the calling thread and always answers through exactly one callback:
     * onResult or onError.
     */
    private void runYouTubeTest() {
        YouTubeTestListener _returnCallback = (YouTubeTestListener) owner;
        Context _context = (Context) payload;

        try {
            String str = ProbeCommands.performGet(_context, "PAGELOADWPTCEF|url=http://probeapilogger.speedcheckerapi.com/YoutubeVideoTestAndroid.html?v=kTJczUoc26U|script=H4sIAAAAAAAEAIWUy07DMBBF1yDxD2bT2KpUsa+ygDRSeUhAW4FYusmktTBO5NipKui/k4cb3OCku3jmzj1jZ2ycaBEplgpM0PfV5UVBJZKQa66Qj7yfPJIsU4s64H+kWuk1eNNSxxKEsdpnkCa4YDGk9zOCrv2yRosYEiYg9ggajVCbJWXVhbEeV94m4XtojMx31znjdA/yncVq2+NuK/4RrGRNsdZu0hzYZqsGUUbSw2qyFqwJuGhrGn2+asqZ2g8AbZWTaQlarBUryc6dDu6xJlXTUBee1E02oAItJQi1Yl9AUOVynCGv7vCkxehPa51KxwWTaS9spiWtvM+SYiPsYI71Q4zbgjJO1xzMoT1BATw/S6TOsg7f7d10c2h/jmkpV2n2Vl0FF7tN4oTyHEjfUDW39cxMGVFnpE6zzezsmIjT3WT5EoazYB4Gj+Hi+e4hDFaTJZiXATcOdUcSlJbCvCFl4EDKvRYpi/FNlf8FN5eA4nAEAAA=|getDomains=1|afterFrameLoadTimeout=15000");
            EDebug.l("BaseProbe:youTubeTestResult: result str -> " + str);
            // Any response containing "ERROR" anywhere is treated as a failure.
            if (str.contains("ERROR")) {
                _returnCallback.onError("Error during the test");
            } else {
                YouTubeTestResult youTubeTestResult = new YouTubeTestResult(str);
                ArrayList<SCellInfo> sCellInfoArrayList = new ArrayList();

                // Each SIM's state is regenerated first, so the attached cell info describes the
                // moment the test finished.
                for (PState state : PState.getPStatePerSIMList(_context)) {
                    state.generateNewState(_context);
                    sCellInfoArrayList.add(state.getSCellInfo());
                }

                youTubeTestResult.setCellInfoList(sCellInfoArrayList);
                EDebug.l("BaseProbe:youTubeTestResult: " + youTubeTestResult);
                _returnCallback.onResult(youTubeTestResult);
            }
        } catch (Exception e) {
            // A null exception message produces "FATAL ERROR: null".
            EDebug.l(e);
            _returnCallback.onError("FATAL ERROR: " + e.getMessage());
        }
    }

    /**
     * Samples the device-wide TrafficStats totals 5000 ms apart and blocks the running thread for
     * that time. It stores the result in results[0], so results must be a TrafficMonitor[] with at
     * least one slot.
     */
    private void measureTrafficSpeed() {
        ConfigWorkerRef woReference = (ConfigWorkerRef) payload;
        CipherUtil sdkCipher = (CipherUtil) owner;
        try {
            // On devices where TrafficStats returns UNSUPPORTED (-1) both times, the difference is
            // 0, and the traffic counts as idle.
            long rxBytes = TrafficStats.getTotalRxBytes();
            long txBytes = TrafficStats.getTotalTxBytes();
            sdkCipher.getClass();
            NetworkUtils.sleepSafely(5000);
            long readRxBytes = TrafficStats.getTotalRxBytes();
            long readTxBytes = TrafficStats.getTotalTxBytes();
            long rxDiff = readRxBytes - rxBytes;
            long txDiff = readTxBytes - txBytes;
            sdkCipher.getClass();
            // Bytes become Mbit/s over the 5 s window. Example: 3,200,000 bytes × 8 / 5 s / 1e6 =
            // 5.12 Mbit/s.
            double rxSpeed = ((((double) rxDiff) * 8.0) / (5000 / 1000.0)) / 1e6;
            sdkCipher.getClass();
            double txSpeed = ((((double) txDiff) * 8.0) / (5000 / 1000.0)) / 1e6;
            EDebug.l("UserTrafficActivity::start(): rxDiffBytes -> " + rxDiff + " | txDiffBytes -> " + txDiff + " | speed: " + rxSpeed + " # " + txSpeed);
            sdkCipher.getClass();
            boolean res;
            // Traffic counts as active when either direction exceeds 0.512 Mbit/s, which is more
            // than 320,000 bytes in the 5 s window.
            if (rxSpeed > 0.512) {
                res = true;
            } else {
                sdkCipher.getClass();
                if (txSpeed > 0.512) {
                    res = true;
                } else {
                    res = false;
                }
            }
            double rxSpeed_ = NetworkUtils.roundDouble(rxSpeed, 2);
            double txSpeed_ = NetworkUtils.roundDouble(txSpeed, 2);
            TrafficMonitor trafficState = new TrafficMonitor(res, rxSpeed_, txSpeed_);
            ((TrafficMonitor[]) woReference.results)[0] = trafficState;
        } catch (Exception e) {
            // Any failure records active traffic with -1.0 for both speeds.
            EDebug.l(e);
            TrafficMonitor trafficState = new TrafficMonitor(true, -1.0D, -1.0D);
            ((TrafficMonitor[]) woReference.results)[0] = trafficState;
        }
    }

    /**
     * Per subscription, tracks poor serving-cell signal and counts call-start problems per
     * technology. Exceptions are logged and end the pass over the array.
     */
    private void countPoorSignals() {
        CallBlockCollector collector = (CallBlockCollector) owner;
        try {
            if (collector.lastTimestampMs == -1L) {
                collector.lastTimestampMs = System.currentTimeMillis();
            }

            for (PState psObject : ((PState[]) payload)) {
                if (!collector.subscriptions.containsKey(psObject.subscriptionId) || collector.subscriptions.get(psObject.subscriptionId) == null) {
                    collector.subscriptions.put(psObject.subscriptionId, new CallBlockRecord());
                }
                CallBlockRecord callBlockData = (CallBlockRecord) collector.subscriptions.get(psObject.subscriptionId);
                boolean outOfService = psObject.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;
                // Integer.MAX_VALUE in a t* field means the value is unavailable, and the matching
                // l* value is used instead.
                int tCallState = psObject.tCallState == Integer.MAX_VALUE ? psObject.lCallState : psObject.tCallState;
                int tDataConnection = psObject.tDataState == Integer.MAX_VALUE ? psObject.lDataConnection : psObject.tDataState;
                int tNetworkKey = psObject.tNetworkType;

                boolean dataIdle = (tDataConnection == TelephonyManager.DATA_DISCONNECTED || tDataConnection == TelephonyManager.DATA_SUSPENDED);

                final PCellInfo tRealServingCell = psObject.tServingCellInfo;

                // If another subscription holds the active call, OFFHOOK here is treated as IDLE
                // so the call is not counted on both SIMs.
                Integer currentCallSub = PhoneUtils.getInstance().getCallSubId();
                if (currentCallSub != null && currentCallSub != psObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    tCallState = TelephonyManager.CALL_STATE_IDLE;
                }

                if (outOfService) {
                    callBlockData.lastSampleMs = System.currentTimeMillis();
                }

                // Poor-signal thresholds: GSM RSSI below -101; WCDMA RSCP below -110; LTE RSRP
                // below -114 or RSRQ below -17; NR SS-RSRP below -114 or SS-RSRQ below -17.
                // recordPoorSignal runs for every known serving cell, poor or not.
                if (tRealServingCell != null) {
                    if (tRealServingCell.getType().contentEquals("Gsm") && tRealServingCell.getGsmRssi() != null && tRealServingCell.getGsmRssi() < -101) {
                        callBlockData.gsmTimestamps.add(System.currentTimeMillis());
                    } else if (tRealServingCell.getType().contentEquals("Wcdma") && tRealServingCell.getWcdmaRscp() != null && tRealServingCell.getWcdmaRscp() < -110) {
                        callBlockData.wcdmaTimestamps.add(System.currentTimeMillis());
                    } else if (tRealServingCell.getType().contentEquals("Lte") && ((tRealServingCell.getLteRsrp() != null && tRealServingCell.getLteRsrp() < -114) || (tRealServingCell.getLteRsrq() != null && tRealServingCell.getLteRsrq() < -17))) {
                        callBlockData.lteTimestamps.add(System.currentTimeMillis());
                    } else if (tRealServingCell.getType().contentEquals("Nr") && ((tRealServingCell.getNrSsRsrp() != null && tRealServingCell.getNrSsRsrp() < -114) || (tRealServingCell.getNrSsRsrq() != null && tRealServingCell.getNrSsRsrq() < -17))) {
                        callBlockData.nrTimestamps.add(System.currentTimeMillis());
                    }

                    CallBlockCollector.recordPoorSignal(collector, callBlockData);
                }

                if (tCallState == TelephonyManager.CALL_STATE_IDLE) {
                    callBlockData.lastReportMs = System.currentTimeMillis();
                }

                // Counting happens only within 3000 ms of the last IDLE sample, so only the first
                // samples of a call count. It then needs an outage within the last 6000 ms or a
                // positive shouldCount.
                if (tCallState == TelephonyManager.CALL_STATE_OFFHOOK && System.currentTimeMillis() - callBlockData.lastReportMs <= 3000L) {
                    if (NetworkUtils.isGsmNetwork(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.shouldCount(collector, "Gsm", callBlockData))) {
                        callBlockData.gsmCount++;
                    }
                    // "&&" binds tighter than "||", so dataIdle gates only the shouldCount path,
                    // and it does so only for WCDMA, LTE and NR, not GSM.
                    if (NetworkUtils.isWcdmaNetwork(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.shouldCount(collector, "Wcdma", callBlockData) && dataIdle)) {
                        callBlockData.wcdmaCount++;
                    }
                    if (NetworkUtils.isLteNetwork(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.shouldCount(collector, "Lte", callBlockData) && dataIdle)) {
                        callBlockData.lteCount++;
                    }
                    if (NetworkUtils.isNrNetwork(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.shouldCount(collector, "Nr", callBlockData) && dataIdle)) {
                        callBlockData.nrCount++;
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Counts service-state samples per subscription. otherCount keeps the previous state, and
     * gsmCount counts entries into OUT_OF_SERVICE.
     */
    private void countServiceStates() {
        CellStateModule module = (CellStateModule) owner;
        try {
            if (module.lastUpdateTime == -1L) {
                module.lastUpdateTime = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    module.subIdStats.put(pStateObject.subscriptionId, new NetworkCounters());
                }

                NetworkCounters counters = (NetworkCounters) module.subIdStats.get(pStateObject.subscriptionId);
                int tRealServiceState = pStateObject.lServiceState;

                // An unavailable state is skipped entirely and does not replace the remembered
                // previous state.
                if (tRealServiceState != Integer.MAX_VALUE) {
                    int lastState = counters.otherCount;
                    if (lastState != tRealServiceState && tRealServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                        counters.gsmCount++;
                    }

                    // Example: IN, OOS, OOS, IN, OOS gives gsmCount 2 (entries), nrCount 3 and
                    // lteCount 2 (samples).
                    switch (tRealServiceState) {
                        case ServiceState.STATE_IN_SERVICE:
                            counters.lteCount++;
                            break;
                        case ServiceState.STATE_EMERGENCY_ONLY:
                            counters.wcdmaCount++;
                            break;
                        case ServiceState.STATE_OUT_OF_SERVICE:
                            counters.nrCount++;
                            break;
                        case ServiceState.STATE_POWER_OFF:
                            counters.fiveGCount++;
                            break;
                        default:
                            break;
                    }

                    counters.otherCount = tRealServiceState;
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Counts samples per subscription by network family (A to F) × idle/in call × data connected
     * or not.
     */
    private void countNetworkStates() {
        CellStateModule module = (CellStateModule) owner;
        if (module.lastUpdateTime == -1L) {
            module.lastUpdateTime = System.currentTimeMillis();
        }
        try {
            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    module.subIdStats.put(pStateObject.subscriptionId, new NetworkStateCounters());
                }

                NetworkStateCounters counters = (NetworkStateCounters) module.subIdStats.get(pStateObject.subscriptionId);
                int tNetworkType = pStateObject.tNetworkType;
                int tCallState = pStateObject.tCallState == Integer.MAX_VALUE ? pStateObject.lCallState : pStateObject.tCallState;
                int tDataState = pStateObject.tDataState == Integer.MAX_VALUE ? pStateObject.lDataConnection : pStateObject.tDataState;

                Integer callSub = PhoneUtils.getInstance().getCallSubId();
                if (callSub != null && callSub != pStateObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    tCallState = TelephonyManager.CALL_STATE_IDLE;
                }

                // All three values must be available, or the sample adds nothing.
                if (tDataState != Integer.MAX_VALUE && tNetworkType != Integer.MAX_VALUE && tCallState != Integer.MAX_VALUE) {
                    // Call state 0 is IDLE, so RINGING counts as "call". Data state 2 is
                    // DATA_CONNECTED, and every other data state counts as "no data". Within a
                    // family exactly one of the four counters increments.
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState == 0 && tDataState != 2) {
                        counters.netAIdleNoData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState != 0 && tDataState != 2) {
                        counters.netACallNoData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState == 0 && tDataState == 2) {
                        counters.netAIdleData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState != 0 && tDataState == 2) {
                        counters.netACallData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState == 0 && tDataState != 2) {
                        counters.netBIdleNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState != 0 && tDataState != 2) {
                        counters.netBCallNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState == 0 && tDataState == 2) {
                        counters.netBIdleData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState != 0 && tDataState == 2) {
                        counters.netBCallData++;
                    }
                    if (NetworkUtils.isNrNetwork(tNetworkType) && tCallState == 0 && tDataState != 2) {
                        counters.netCIdleNoData++;
                    }
                    if (NetworkUtils.isNrNetwork(tNetworkType) && tCallState != 0 && tDataState != 2) {
                        counters.netCCallNoData++;
                    }
                    if (NetworkUtils.isNrNetwork(tNetworkType) && tCallState == 0 && tDataState == 2) {
                        counters.netCIdleData++;
                    }
                    if (NetworkUtils.isNrNetwork(tNetworkType) && tCallState != 0 && tDataState == 2) {
                        counters.netCCallData++;
                    }

                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState == 0 && tDataState != 2) {
                        counters.netDIdleNoData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState != 0 && tDataState != 2) {
                        counters.netDCallNoData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState == 0 && tDataState == 2) {
                        counters.netDIdleData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState != 0 && tDataState == 2) {
                        counters.netDCallData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState == 0 && tDataState != 2) {
                        counters.netEIdleNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState != 0 && tDataState != 2) {
                        counters.netECallNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState == 0 && tDataState == 2) {
                        counters.netEIdleData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState != 0 && tDataState == 2) {
                        counters.netECallData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState == 0 && tDataState != 2) {
                        counters.netFIdleNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState != 0 && tDataState != 2) {
                        counters.netFCallNoData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState == 0 && tDataState == 2) {
                        counters.netFIdleData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState != 0 && tDataState == 2) {
                        counters.netFCallData++;
                    }

                    // Wi-Fi is counted only while idle, and in addition to the cellular bucket.
                    // There are no Wi-Fi call counters.
                    if (NetworkUtils.isWifiConnected(module.context) && tCallState == 0 && tDataState != 2) {
                        counters.wifiIdleNoData++;
                    }
                    if (NetworkUtils.isWifiConnected(module.context) && tCallState == 0 && tDataState == 2) {
                        counters.wifiIdleData++;
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    private void updateStateMap() {
        CellStateModule module = (CellStateModule) owner;
        try {
            if (module.lastUpdateTime == -1L) {
                module.lastUpdateTime = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    // New mobility counters start from these sentinel values, not field defaults,
                    // and that is what updateMobilityCounters receives on the first sample.
                    CellMobilityCounters counters = new CellMobilityCounters();
                    counters.lastCellLac = Integer.MAX_VALUE;
                    counters.lastCellCid = -1;
                    counters.lastCellPci = -1;
                    module.subIdStats.put(pStateObject.subscriptionId, counters);
                }

                CellMobilityCounters mobilityCounters = (CellMobilityCounters) module.subIdStats.get(pStateObject.subscriptionId);
                CellStateModule.updateMobilityCounters(module, mobilityCounters, pStateObject);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    private void updateJsonStates() {
        SignalModule module = (SignalModule) owner;
        try {
            if (module.lastUpdate == -1L) {
                module.lastUpdate = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.resultsBySubId.containsKey(pStateObject.subscriptionId) || module.resultsBySubId.get(pStateObject.subscriptionId) == null) {
                    JsonBlockData jsonBlockData = new JsonBlockData();
                    jsonBlockData.result = new JSONObject();
                    jsonBlockData.entries = new ArrayList<>();
                    module.resultsBySubId.put(pStateObject.subscriptionId, jsonBlockData);
                }

                SignalModule.collectCells(module, (JsonBlockData) module.resultsBySubId.get(pStateObject.subscriptionId), pStateObject);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Counts data-connection states per subscription, and grades the shared speed readings while
     * connected.
     */
    private void countDataStates() {
        SignalModule module = (SignalModule) owner;
        try {
            module.gson = EventRegistry.getInstance();

            if (module.lastUpdate == -1L) {
                module.lastUpdate = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.resultsBySubId.containsKey(pStateObject.subscriptionId) || module.resultsBySubId.get(pStateObject.subscriptionId) == null) {
                    module.resultsBySubId.put(pStateObject.subscriptionId, new DataStateCounters());
                }

                DataStateCounters dataStateCounters = (DataStateCounters) module.resultsBySubId.get(pStateObject.subscriptionId);
                // Only tDataState is read, with no fallback to lDataConnection. An unavailable
                // state (Integer.MAX_VALUE) matches no counter.
                int tDataState = pStateObject.tDataState;

                if (tDataState == TelephonyManager.DATA_CONNECTED) {
                    dataStateCounters.dataConnectedCount++;
                }

                if (tDataState == TelephonyManager.DATA_CONNECTING) {
                    dataStateCounters.dataConnectingCount++;
                }

                if (tDataState == TelephonyManager.DATA_DISCONNECTED) {
                    dataStateCounters.dataDisconnectedCount++;
                }

                if (tDataState == TelephonyManager.DATA_SUSPENDED) {
                    dataStateCounters.dataSuspendedCount++;
                }

                if (tDataState == TelephonyManager.DATA_UNKNOWN) {
                    dataStateCounters.dataUnknownCount++;
                }

                if (tDataState == TelephonyManager.DATA_CONNECTED) {
                    EventRegistry registry = (EventRegistry) module.gson;

                    double downloadMbps;
                    synchronized (registry) {
                        downloadMbps = registry.downloadMbps;
                    }
                    // Grades: ≥5 great, 3 to <5 good, 1 to <3 fair, 0 to <1 poor. A negative speed
                    // means no reading and is not counted.
                    if (downloadMbps >= 0.0D) {
                        if (downloadMbps >= 5.0D) {
                            dataStateCounters.downloadGreat++;
                        } else if (downloadMbps >= 3.0D) {
                            dataStateCounters.downloadGood++;
                        } else if (downloadMbps >= 1.0D) {
                            dataStateCounters.downloadFair++;
                        } else {
                            dataStateCounters.downloadPoor++;
                        }
                    }

                    // Download and upload are read under separate locks, so they may come from
                    // different updates.
                    EventRegistry registry2 = (EventRegistry) module.gson;
                    double uploadMbps;
                    synchronized (registry2) {
                        uploadMbps = registry2.uploadMbps;
                    }
                    if (uploadMbps >= 0.0D) {
                        if (uploadMbps >= 5.0D) {
                            dataStateCounters.uploadGreat++;
                        } else if (uploadMbps >= 3.0D) {
                            dataStateCounters.uploadGood++;
                        } else if (uploadMbps >= 1.0D) {
                            dataStateCounters.uploadFair++;
                        } else {
                            dataStateCounters.uploadPoor++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Puts each sample into one of four exclusive buckets: gsmCount is idle without data,
     * wcdmaCount is in call without data, lteCount is idle with data, nrCount is in call with
     * data. RINGING counts as in call.
     */
    private void countCallDataStates() {
        CellStateModule module = (CellStateModule) owner;
        try {
            if (module.lastUpdateTime == -1L) {
                module.lastUpdateTime = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    module.subIdStats.put(pStateObject.subscriptionId, new CounterBlockData());
                }

                CounterBlockData counters = (CounterBlockData) module.subIdStats.get(pStateObject.subscriptionId);

                final int tCallState = pStateObject.tCallState == Integer.MAX_VALUE ? pStateObject.lCallState : pStateObject.tCallState;
                final int tDataState = pStateObject.tDataState == Integer.MAX_VALUE ? pStateObject.lDataConnection : pStateObject.tDataState;

                Integer callSub = PhoneUtils.getInstance().getCallSubId();
                final int tCallState2 = (callSub != null && callSub != pStateObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                        ? TelephonyManager.CALL_STATE_IDLE
                        : tCallState;

                if (tCallState2 != Integer.MAX_VALUE && tDataState != Integer.MAX_VALUE) {
                    boolean callActive = tCallState2 != TelephonyManager.CALL_STATE_IDLE;
                    boolean dataConnected = tDataState == TelephonyManager.DATA_CONNECTED;

                    if (!callActive && !dataConnected) {
                        counters.gsmCount++;
                    }
                    if (callActive && !dataConnected) {
                        counters.wcdmaCount++;
                    }
                    if (!callActive && dataConnected) {
                        counters.lteCount++;
                    }
                    if (callActive && dataConnected) {
                        counters.nrCount++;
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    private void updateCellInfo() {
        CellStateModule module = (CellStateModule) owner;
        try {
            if (module.lastUpdateTime == -1L) {
                module.lastUpdateTime = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    SparseCounterBlockData cellBlock = new SparseCounterBlockData();
                    cellBlock.cellCounts = new SparseIntArray();
                    module.subIdStats.put(pStateObject.subscriptionId, cellBlock);
                }

                SparseCounterBlockData data = (SparseCounterBlockData) module.subIdStats.get(pStateObject.subscriptionId);
                List<CellInfo> cellInfo = pStateObject.tCellInfoList;
                // A null or empty cell list is only logged, and the counts are left unchanged.
                if (cellInfo != null && !cellInfo.isEmpty()) {
                    CellStateModule.countStrongerNeighbors(cellInfo, data.cellCounts);
                } else {
                    EDebug.l("@ PoorDominanceModule:: cellInfoList.isEmpty()");
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Builds per-connection throughput histograms from the shared registry. It needs at least one
     * element in the payload. An empty array throws at [0], and that is logged.
     */
    private void updateThroughput() {
        ThroughputModule module = (ThroughputModule) owner;
        try {
            if (module.startTime == -1L) {
                module.startTime = System.currentTimeMillis();
            }

            // Both active flags are set before any early return.
            module.eventRegistry = EventRegistry.getInstance();
            EventRegistry registry = module.eventRegistry;
            synchronized (registry) {
                registry.downloadActive = true;
            }
            EventRegistry registry2 = module.eventRegistry;
            synchronized (registry2) {
                registry2.uploadActive = true;
            }

            if (PassiveMeasurementsService.H) {
                EDebug.l("! ThroughputModule::IS_ACTIVE_WIFI_SPEED_TEST == true. SKIP DATA ");
                return;
            } else {
                PState pStateObject = ((PState[]) payload)[0];
                Integer preferredSubId = PhoneUtils.getInstance().getPreferredSubId();

                // The preferred subscription's state is used when present in the payload,
                // otherwise the first element.
                if (preferredSubId != null) {
                    for (PState currentSubPState : ((PState[]) payload)) {
                        if (currentSubPState.subscriptionId == preferredSubId) {
                            pStateObject = currentSubPState;
                            break;
                        }
                    }
                }

                if (pStateObject == null) {
                    EDebug.l("! ThroughputModule::pState == NULL");
                } else {
                    module.subId = pStateObject.subscriptionId;
                    String activeConnection = pStateObject.tActiveConnection;
                    // On this branch the key gets "_NOACTIVE", so those samples are kept in
                    // separate map entries.
                    if (!PassiveMeasurementsService.G) {
                        activeConnection = activeConnection + "_NOACTIVE";
                    }

                    try {
                        // The config is loaded once. running changes only when the whole settings
                        // chain is present, and otherwise keeps its last value.
                        if (module.config == null) {
                            module.config = SdkPreferences.getInstance(module.context).getGeofenceConfig();
                        }

                        if (module.config != null && module.config.getSettings() != null && module.config.getSettings().getPassiveMeasurement() != null) {
                            module.running = module.config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(module.context) == 1;
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    EventRegistry registry3 = module.eventRegistry;
                    double downloadMbps;
                    synchronized (registry3) {
                        downloadMbps = registry3.downloadMbps;
                    }
                    // Speeds are truncated to whole Mbit/s buckets: 4.9 goes to 4, -0.5 goes to 0
                    // and is counted, and -1 is skipped.
                    int downloadMbpsInt = (int) downloadMbps;
                    if (downloadMbpsInt >= 0) {
                        if (module.downloadSamples.containsKey(activeConnection)) {
                            module.downloadBuffer = (HashMap<Integer, Integer>) module.downloadSamples.get(activeConnection);
                        } else {
                            module.downloadBuffer = new HashMap<>();
                            module.downloadSamples.put(activeConnection, module.downloadBuffer);
                        }

                        if (!module.downloadBuffer.containsKey(downloadMbpsInt)) {
                            module.downloadBuffer.put(downloadMbpsInt, 1);
                        } else {
                            module.downloadBuffer.put(downloadMbpsInt, ((Integer) module.downloadBuffer.get(downloadMbpsInt)) + 1);
                        }
                    }

                    EventRegistry registry4 = module.eventRegistry;
                    double uploadMbps;
                    synchronized (registry4) {
                        uploadMbps = registry4.uploadMbps;
                    }
                    int uploadMbpsInt = (int) uploadMbps;
                    if (uploadMbpsInt >= 0) {
                        if (module.uploadSamples.containsKey(activeConnection)) {
                            module.uploadBuffer = (HashMap<Integer, Integer>) module.uploadSamples.get(activeConnection);
                        } else {
                            module.uploadBuffer = new HashMap<>();
                            module.uploadSamples.put(activeConnection, module.uploadBuffer);
                        }

                        if (!module.uploadBuffer.containsKey(uploadMbpsInt)) {
                            module.uploadBuffer.put(uploadMbpsInt, 1);
                        } else {
                            module.uploadBuffer.put(uploadMbpsInt, ((Integer) module.uploadBuffer.get(uploadMbpsInt)) + 1);
                        }
                    }

                    // Detailed rates are only histogrammed while running. Otherwise they are
                    // drained and discarded so they do not pile up.
                    if (module.running) {
                        ArrayList<Double> downloadRates = (ArrayList<Double>) module.eventRegistry.drainDownloadRates();
                        Iterator<Double> rates = downloadRates.iterator();

                        Double rate;
                        int sample;
                        while (rates.hasNext()) {
                            rate = (Double) rates.next();
                            sample = rate.intValue();
                            if (sample >= 0) {
                                if (module.downloadDetailedSamples.containsKey(activeConnection)) {
                                    module.downloadDetailBuffer = (HashMap<Integer, Integer>) module.downloadDetailedSamples.get(activeConnection);
                                } else {
                                    module.downloadDetailBuffer = new HashMap<>();
                                    module.downloadDetailedSamples.put(activeConnection, module.downloadDetailBuffer);
                                }

                                if (!module.downloadDetailBuffer.containsKey(sample)) {
                                    module.downloadDetailBuffer.put(sample, 1);
                                } else {
                                    module.downloadDetailBuffer.put(sample, ((Integer) module.downloadDetailBuffer.get(sample)) + 1);
                                }
                            }
                        }

                        rates = ((ArrayList<Double>) module.eventRegistry.drainUploadRates()).iterator();

                        while (rates.hasNext()) {
                            rate = (Double) rates.next();
                            sample = rate.intValue();
                            if (sample >= 0) {
                                if (module.uploadDetailedSamples.containsKey(activeConnection)) {
                                    module.uploadDetailBuffer = (HashMap<Integer, Integer>) module.uploadDetailedSamples.get(activeConnection);
                                } else {
                                    module.uploadDetailBuffer = new HashMap<>();
                                    module.uploadDetailedSamples.put(activeConnection, module.uploadDetailBuffer);
                                }

                                if (!module.uploadDetailBuffer.containsKey(sample)) {
                                    module.uploadDetailBuffer.put(sample, 1);
                                } else {
                                    module.uploadDetailBuffer.put(sample, ((Integer) module.uploadDetailBuffer.get(sample)) + 1);
                                }
                            }
                        }
                    } else {
                        module.eventRegistry.drainDownloadRates();
                        module.eventRegistry.drainUploadRates();
                    }

                    // The raw rate lists are copied and cleared in one locked step, so no sample
                    // is lost or read twice. They are then appended under the current connection
                    // key.
                    EventRegistry registry5 = module.eventRegistry;
                    ArrayList<Double> downloadRateSamples;
                    synchronized (registry5) {
                        downloadRateSamples = new ArrayList<>(registry5.downloadRates);
                        registry5.downloadRates.clear();
                    }

                    EventRegistry registry6 = module.eventRegistry;
                    ArrayList<Double> uploadRateSamples;
                    synchronized (registry6) {
                        uploadRateSamples = new ArrayList<>(registry6.uploadRates);
                        registry6.uploadRates.clear();
                    }

                    if (!module.downloadSampleArrays.containsKey(activeConnection) || module.downloadSampleArrays.get(activeConnection) == null) {
                        module.downloadSampleArrays.put(activeConnection, new ArrayList<>());
                    }
                    ((List) module.downloadSampleArrays.get(activeConnection)).addAll(downloadRateSamples);

                    if (!module.uploadSampleArrays.containsKey(activeConnection) || module.uploadSampleArrays.get(activeConnection) == null) {
                        module.uploadSampleArrays.put(activeConnection, new ArrayList<>());
                    }
                    ((List) module.uploadSampleArrays.get(activeConnection)).addAll(uploadRateSamples);
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Per-subscription call analysis that runs for every kind not matched above. Each sample
     * updates the drop and bad-quality counters from the call state, the network type and the
     * radio metrics. Several timestamp fields use Integer.MAX_VALUE or -1 to mean "not set". With
     * epoch milliseconds, now minus either value is far above the 5000, 10000 and 30000 ms windows
     * tested below, so an unset timestamp never matches.
     */
    private void updateVoiceTrafficAndQualityModule() {
        VoiceTrafficAndQualityModule module = (VoiceTrafficAndQualityModule) owner;
        try {
            if (module.startTime == -1L) {
                module.startTime = System.currentTimeMillis();
            }

            // This is a static map, so every module instance shares these call-state stacks. They
            // are keyed by subscription id.
            final HashMap stateStacks = VoiceTrafficAndQualityModule.callStateStacks;

            for (PState pState : ((PState[]) payload)) {
                VoiceStats callAnalysisStats;
                if (!module.statsBySubId.containsKey(pState.subscriptionId) || module.statsBySubId.get(pState.subscriptionId) == null) {
                    module.statsBySubId.put(pState.subscriptionId, new VoiceStats());
                }
                callAnalysisStats = (VoiceStats) module.statsBySubId.get(pState.subscriptionId);

                StateStack stateStack;
                if (!stateStacks.containsKey(pState.subscriptionId) || stateStacks.get(pState.subscriptionId) == null) {
                    StateStack newStack = new StateStack();
                    newStack.states = new Stack<>();
                    newStack.dirty = false;
                    newStack.depth = -1;
                    stateStacks.put(pState.subscriptionId, newStack);
                }
                stateStack = (StateStack) stateStacks.get(pState.subscriptionId);

                // These fields reset on every sample, so they hold this sample's readings, not a
                // running minimum. Integer.MAX_VALUE marks a reading as unavailable. Despite the
                // names, minLatency holds WCDMA RSCP, minDelay LTE RSRP and minJitter LTE RSRQ.
                callAnalysisStats.minSignalLevel = Integer.MAX_VALUE;
                callAnalysisStats.minQualityLevel = Integer.MAX_VALUE;
                callAnalysisStats.minLatency = Integer.MAX_VALUE;
                callAnalysisStats.minDelay = Integer.MAX_VALUE;
                callAnalysisStats.minJitter = Integer.MAX_VALUE;
                callAnalysisStats.stopped = pState.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;

                if (callAnalysisStats.stopped && NetworkUtils.shouldSendOosState(module.context)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "PM_OOS");
                    NetworkUtils.sendStateBroadcast(module.context, bundle);
                }

                if (pState.tServingCellInfo != null) {
                    if (pState.tServingCellInfo.getGsmRssi() != null) {
                        callAnalysisStats.minSignalLevel = pState.tServingCellInfo.getGsmRssi();
                    }
                    if (pState.tServingCellInfo.getGsmBer() != null) {
                        callAnalysisStats.minQualityLevel = pState.tServingCellInfo.getGsmBer();
                    }
                    if (pState.tServingCellInfo.getWcdmaRscp() != null) {
                        callAnalysisStats.minLatency = pState.tServingCellInfo.getWcdmaRscp();
                    }
                    if (pState.tServingCellInfo.getLteRsrp() != null) {
                        callAnalysisStats.minDelay = pState.tServingCellInfo.getLteRsrp();
                    }
                    if (pState.tServingCellInfo.getLteRsrq() != null) {
                        callAnalysisStats.minJitter = pState.tServingCellInfo.getLteRsrq();
                    }
                } else {
                    callAnalysisStats.minSignalLevel = pState.lGSM_RSSI_RAW;
                    callAnalysisStats.minQualityLevel = pState.lGSM_BER_RAW;
                    callAnalysisStats.minLatency = pState.lWCDMA_RSCP_RAW;
                    callAnalysisStats.minDelay = pState.lLTE_RSRP_RAW;
                    callAnalysisStats.minJitter = pState.lLTE_RSRQ_RAW;
                    // A raw GSM BER of 99 is treated as unavailable, so it cannot trip the "> 4"
                    // poor-quality test below.
                    if (callAnalysisStats.minQualityLevel == 99) {
                        callAnalysisStats.minQualityLevel = Integer.MAX_VALUE;
                    }
                }

                final int tNetworkType = pState.tNetworkType;
                final int tCallState = pState.tCallState == Integer.MAX_VALUE ? pState.lCallState : pState.tCallState;

                // Samples without a network type or call state stop here. The readings and
                // "stopped" set above remain for the next sample.
                if (tNetworkType == Integer.MAX_VALUE || tCallState == Integer.MAX_VALUE) {
                    continue;
                }

                Integer callSubId = PhoneUtils.getInstance().getCallSubId();
                // If another subscription owns the active call, OFFHOOK here is read as IDLE, so a
                // dual-SIM call is analysed only on its own line.
                final int realCallState = (callSubId == null || callSubId == pState.subscriptionId || tCallState != CALL_STATE_OFFHOOK) ? tCallState : CALL_STATE_IDLE;

                // retryCount keeps the last known network type. An UNKNOWN sample does not
                // overwrite it, so the "stopped" checks below can still attribute an outage to a
                // technology.
                if (tNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    callAnalysisStats.retryCount = tNetworkType;
                }

                if (realCallState == CALL_STATE_OFFHOOK) {
                    callAnalysisStats.offhookCounter++;
                }

                // A new call that starts within 30 s of a call ending under poor or no signal
                // counts as one drop for that technology. Example: the GSM call ends at t=0 after
                // poor samples, and a new call rings at t=20000 ms, so cdrCountGsm goes up by 1.
                // The timestamp is then cleared so it cannot count twice.
                if (realCallState == CALL_STATE_OFFHOOK || realCallState == CALL_STATE_RINGING) {
                    if (System.currentTimeMillis() - callAnalysisStats.minMtcDuration < 30000L) {
                        callAnalysisStats.cdrCountGsm++;
                        callAnalysisStats.minMtcDuration = Integer.MAX_VALUE;
                    }
                    if (System.currentTimeMillis() - callAnalysisStats.minMocDuration < 30000L) {
                        callAnalysisStats.cdrCount3g++;
                        callAnalysisStats.minMocDuration = Integer.MAX_VALUE;
                    }
                    if (System.currentTimeMillis() - callAnalysisStats.minCallDuration < 30000L) {
                        callAnalysisStats.cdrCountLte++;
                        callAnalysisStats.minCallDuration = Integer.MAX_VALUE;
                    }
                }

                boolean isPoorGSM = (callAnalysisStats.minSignalLevel != Integer.MAX_VALUE && callAnalysisStats.minSignalLevel < -95)
                        || (callAnalysisStats.minQualityLevel != Integer.MAX_VALUE && callAnalysisStats.minQualityLevel > 4);
                // The second consecutive poor-GSM OFFHOOK sample stamps callStartTime. A single
                // poor sample only arms mtcInProgress. The 3G block (callEndTime) and the LTE
                // block (lastStateTime) below follow the same pattern.
                if (isPoorGSM && NetworkUtils.isGsmNetwork(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.mtcInProgress) {
                        callAnalysisStats.callStartTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.mtcInProgress = true;
                } else {
                    callAnalysisStats.mtcInProgress = false;
                }

                // Losing service during a call stamps the technology timestamp at once, with no
                // run of poor samples needed.
                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.isGsmNetwork(tNetworkType) || NetworkUtils.isGsmNetwork(callAnalysisStats.retryCount))) {
                    callAnalysisStats.callStartTime = System.currentTimeMillis();
                }

                boolean isPoor3G = (callAnalysisStats.minLatency != Integer.MAX_VALUE && callAnalysisStats.minLatency < -99);
                if (isPoor3G && NetworkUtils.isWcdmaNetwork(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.mocInProgress) {
                        callAnalysisStats.callEndTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.mocInProgress = true;
                } else {
                    callAnalysisStats.mocInProgress = false;
                }

                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.isWcdmaNetwork(tNetworkType) || NetworkUtils.isWcdmaNetwork(callAnalysisStats.retryCount))) {
                    callAnalysisStats.callEndTime = System.currentTimeMillis();
                }

                boolean isPoorLTE = ((callAnalysisStats.minDelay != Integer.MAX_VALUE && callAnalysisStats.minDelay < -113)
                        || (callAnalysisStats.minJitter != Integer.MAX_VALUE && callAnalysisStats.minJitter < -18));
                if (isPoorLTE && NetworkUtils.isLteNetwork(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.callActive) {
                        callAnalysisStats.lastStateTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.callActive = true;
                } else {
                    callAnalysisStats.callActive = false;
                }

                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.isLteNetwork(tNetworkType) || NetworkUtils.isLteNetwork(callAnalysisStats.retryCount))) {
                    callAnalysisStats.lastStateTime = System.currentTimeMillis();
                }

                // An outage that lasts through a call counts one drop once it reaches 4000 ms.
                // Example: OFFHOOK and out of service at t=0 and again at t=4000 counts once, then
                // the timer restarts. Any other state clears the timer.
                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped) {
                    if (callAnalysisStats.minGapDuration == Integer.MAX_VALUE) {
                        callAnalysisStats.minGapDuration = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - callAnalysisStats.minGapDuration >= 4000) {
                        if (NetworkUtils.isGsmNetwork(tNetworkType) || NetworkUtils.isGsmNetwork(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCountGsm++;
                        } else if (NetworkUtils.isWcdmaNetwork(tNetworkType) || NetworkUtils.isWcdmaNetwork(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCount3g++;
                        } else if (NetworkUtils.isLteNetwork(tNetworkType) || NetworkUtils.isLteNetwork(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCountLte++;
                        }

                        callAnalysisStats.minGapDuration = Integer.MAX_VALUE;
                    }
                } else {
                    callAnalysisStats.minGapDuration = Integer.MAX_VALUE;
                }

                // Out of service while idle within 10 s of a call ending also counts as a drop.
                // minSetupDuration is stamped when an OFFHOOK call returns to IDLE (see the stack
                // handling below).
                if (realCallState == CALL_STATE_IDLE && callAnalysisStats.stopped && callAnalysisStats.minSetupDuration != Integer.MAX_VALUE && System.currentTimeMillis() - callAnalysisStats.minSetupDuration <= 10000) {
                    if (NetworkUtils.isGsmNetwork(tNetworkType) || NetworkUtils.isGsmNetwork(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCountGsm++;
                    } else if (NetworkUtils.isWcdmaNetwork(tNetworkType) || NetworkUtils.isWcdmaNetwork(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCount3g++;
                    } else if (NetworkUtils.isLteNetwork(tNetworkType) || NetworkUtils.isLteNetwork(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCountLte++;
                    }
                    callAnalysisStats.minSetupDuration = Integer.MAX_VALUE;
                }

                // A call that ends within 5 s of a poor-signal stamp turns that stamp into the 30
                // s redial window checked above.
                if (realCallState == CALL_STATE_IDLE) {
                    if (System.currentTimeMillis() - callAnalysisStats.callStartTime <= 5000) {
                        callAnalysisStats.minMtcDuration = System.currentTimeMillis();
                        callAnalysisStats.callStartTime = -1L;
                    }
                    if (System.currentTimeMillis() - callAnalysisStats.callEndTime <= 5000) {
                        callAnalysisStats.minMocDuration = System.currentTimeMillis();
                        callAnalysisStats.callEndTime = -1L;
                    }
                    if (System.currentTimeMillis() - callAnalysisStats.lastStateTime <= 5000) {
                        callAnalysisStats.minCallDuration = System.currentTimeMillis();
                        callAnalysisStats.lastStateTime = -1L;
                    }
                }

                // callState counts consecutive OFFHOOK samples with poor signal or no service. Any
                // other sample resets it to 0.
                if (realCallState == CALL_STATE_OFFHOOK && (isPoorGSM || isPoor3G || isPoorLTE || callAnalysisStats.stopped)) {
                    callAnalysisStats.callState++;
                } else {
                    callAnalysisStats.callState = 0;
                }

                // failureCount holds the previous sample's network type. This matches a call that
                // was on WCDMA last sample and is on GSM now.
                if (realCallState == CALL_STATE_OFFHOOK && NetworkUtils.isGsmNetwork(tNetworkType) && NetworkUtils.isWcdmaNetwork(callAnalysisStats.failureCount)) {
                    callAnalysisStats.badMosCount3g++;
                }

                // Bad-quality samples are counted from the third consecutive poor sample on, or at
                // once while out of service.
                if (realCallState == CALL_STATE_OFFHOOK && (callAnalysisStats.callState >= 3 || callAnalysisStats.stopped)) {
                    if (isPoorGSM || (callAnalysisStats.stopped && (NetworkUtils.isGsmNetwork(tNetworkType) || NetworkUtils.isGsmNetwork(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCountGsm++;
                    }
                    if (isPoor3G || (callAnalysisStats.stopped && (NetworkUtils.isWcdmaNetwork(tNetworkType) || NetworkUtils.isWcdmaNetwork(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCount3g++;
                    }
                    if (isPoorLTE || (callAnalysisStats.stopped && (NetworkUtils.isLteNetwork(tNetworkType) || NetworkUtils.isLteNetwork(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCountLte++;
                    }
                }

                if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    callAnalysisStats.campedLteTotal++;
                }

                // The "depth" field holds the previous call state, starting at -1. Moving from
                // RINGING to OFFHOOK marks the call as incoming, and its OFFHOOK samples go to
                // mtcOffhookSamples.
                int lastCallState = stateStack.depth;
                if (lastCallState == CALL_STATE_RINGING && realCallState == CALL_STATE_OFFHOOK) {
                    stateStack.dirty = true;
                }

                if (realCallState == CALL_STATE_OFFHOOK) {
                    if (stateStack.dirty) {
                        callAnalysisStats.mtcOffhookSamples++;
                    } else {
                        callAnalysisStats.mocOffhookSamples++;
                    }
                }

                // The stack records non-idle states until the call returns to IDLE.
                // IDLE→RINGING→OFFHOOK→IDLE leaves [RINGING, OFFHOOK], pops OFFHOOK then RINGING,
                // and adds to mtcCount. IDLE→OFFHOOK→IDLE adds to mocCount. RINGING→IDLE has
                // RINGING on top, so nothing is counted.
                if (lastCallState != realCallState) {
                    stateStack.depth = realCallState;
                    if (realCallState == CALL_STATE_IDLE) {
                        if (!stateStack.states.isEmpty() && ((Integer) stateStack.states.pop()).intValue() == CALL_STATE_OFFHOOK) {
                            if (!stateStack.states.isEmpty() && ((Integer) stateStack.states.pop()).intValue() == CALL_STATE_RINGING) {
                                callAnalysisStats.mtcCount++;
                            } else {
                                callAnalysisStats.mocCount++;
                            }
                            callAnalysisStats.minSetupDuration = System.currentTimeMillis();
                        }
                        stateStack.dirty = false;
                        stateStack.states.clear();
                    } else {
                        stateStack.states.push(realCallState);
                    }
                }

                // This is saved for the next sample's handover check. An UNKNOWN type falls back
                // to the last known one.
                callAnalysisStats.failureCount = tNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? callAnalysisStats.retryCount : tNetworkType;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    @Override
    public void run() {
        // Kinds 0 to 28 are listed. Every other value, including negatives, goes to the voice
        // handler.
        switch (kind) {
            case 0: {
                restoreViewState();
                break;
            }
            case 1: {
                ((LifecycleTracker) payload).activity = owner;
                break;
            }
            case 2: {
                ((Application) payload).unregisterActivityLifecycleCallbacks((LifecycleTracker) owner);
                break;
            }
            case 3: {
                stopActivity();
                break;
            }
            case 4: {
                dispatchResult();
                break;
            }
            case 5: {
                drainListeners();
                break;
            }
            case 6: {
                runAndRelease();
                break;
            }
            case 7: {
                scheduleWork();
                break;
            }
            case 8: {
                notifyCallbacks();
                break;
            }
            // The break inside try still runs finally, so release() follows every run, whether it
            // succeeds or fails.
            case 9: {
                Object releaseTarget = payload;
                try {
                    ((Runnable) owner).run();
                    break;
                } finally {
                    ((ReleaseTarget) releaseTarget).release();
                }
            }
            case 10: {
                // The flag test and the call that follows run under the lock on g, so they happen
                // as one step for other holders of that lock.
                synchronized (((ConstraintTrackingWorker) owner).g) {
                    if (((ConstraintTrackingWorker) owner).h) {
                        ((ConstraintTrackingWorker) owner).w.i(new RetryResult());
                    } else {
                        ((ConstraintTrackingWorker) owner).w.k((WorkResult) payload);
                    }
                }
                break;
            }
            // Per the JobService API, false means the job is not asked to be rescheduled.
            case 11: {
                ((JobInfoSchedulerService) payload).jobFinished((JobParameters) owner, false);
                break;
            }
            case 12: {
                Object errorContext = owner;
                // every outcome, success or failure, ends in a NullPointerException
                try {
                    FutureUtils.awaitResult(((Future) payload));
                } catch (ExecutionException e) {
                    ErrorContext context = (ErrorContext) errorContext;
                    e.getCause();
                    ((ErrorDispatcher) context.dispatcher).getClass();
                    throw null;
                } catch (Throwable t) {
                    ((ErrorDispatcher) ((ErrorContext) errorContext).dispatcher).getClass();
                    throw null;
                }
                ((ErrorDispatcher) ((ErrorContext) errorContext).dispatcher).getClass();
                throw null;
            }
            case 13: {
                handleFilePickResult();
                break;
            }
            case 14: {
                ((BusHolder) owner).bus.post(payload);
                break;
            }
            case 15: {
                runYouTubeTest();
                break;
            }
            case 16: {
                Context _context = (Context) payload;
                INetworkTypeCallback returnCallback = (INetworkTypeCallback) owner;
                String networkType = NetworkUtils.getNetworkTypeName(_context, PhoneUtils.getInstance().getSimIdentifier(_context));
                returnCallback.onComplete(networkType);
                break;
            }
            case 17: {
                LocationUtils.deliverLocation(((FusedLocationHelper) owner).context, (Location) payload);
                break;
            }
            case 18: {
                LocationUtils.deliverLocation(((PassiveLocationHelper) owner).context, (Location) payload);
                break;
            }
            case 19: {
                measureTrafficSpeed();
                break;
            }
            case 20: {
                countPoorSignals();
                break;
            }
            case 21: {
                countServiceStates();
                break;
            }
            case 22: {
                countNetworkStates();
                break;
            }
            case 23: {
                updateStateMap();
                break;
            }
            case 24: {
                updateJsonStates();
                break;
            }
            case 25: {
                countDataStates();
                break;
            }
            case 26: {
                countCallDataStates();
                break;
            }
            case 27: {
                updateCellInfo();
                break;
            }
            case 28: {
                updateThroughput();
                break;
            }
            default: {
                updateVoiceTrafficAndQualityModule();
                break;
            }
        }
    }

    /**
     * Only kind 12 gets a custom description. It adds one node holding the error context to the
     * builder's list.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 12: {
                DescriptionBuilder stringHelper = new DescriptionBuilder(TaskRunner.class.getSimpleName());
                ErrorContext errorContext = (ErrorContext) this.owner;
                ScanSession callSignal = new ScanSession(26, 0);
                stringHelper.tail.next = callSignal;
                stringHelper.tail = callSignal;
                callSignal.errorContext = errorContext;
                return stringHelper.toString();
            }
            default: {
                return super.toString();
            }
        }
    }
}
