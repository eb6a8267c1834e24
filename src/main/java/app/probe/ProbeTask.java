package app.probe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Public.EDebug;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import channel.JsCallback;

import tasks.Dispatcher;
import tasks.TaskQueue;

import events.Event;

import data.ScanSession;

import scan.DeviceEntry;
import scan.DeviceScanContext;

import app.metrics.CellStateModule;

import executor.BoundedDispatcher;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import passive.measure.PhoneUtils;

import tags.LogTags;

/**
 * One Runnable whose kind picks the job. target and arg change meaning per kind, so each
 * constructor must be paired with a kind that expects those types.
 */
public final class ProbeTask implements Runnable {
    public final int kind;
    public Object arg;
    public final Object target;

    public ProbeTask(final int ka, final Object arg, final Object mReferenceObj) {
        this.arg = arg;
        this.kind = ka;
        this.target = mReferenceObj;
    }

    /**
     * Argument order is reversed from the other constructor: the first argument becomes target and
     * the second becomes arg.
     */
    public ProbeTask(final Object value, final Object mReferenceObj, final int ka) {
        this.kind = ka;
        this.target = value;
        this.arg = mReferenceObj;
    }

    @Override
    public final void run() {
        switch (kind) {

            // Polls neighbour cells into the shared SparseIntArray once a second. Interruption
            // during sleep throws, and the empty catch turns that into a quiet stop.
            case 0:
                try {
                    SparseIntArray neightborsInfo = (SparseIntArray) target;
                    // Thread.interrupted clears the flag as it reads it.
                    while (!Thread.interrupted()) {
                        TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManager((Context) arg);
                        CellStateModule.countStrongerNeighbors(PCellInfo.getCellListSupportBGAndroid10((Context) arg, teleManager), neightborsInfo);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                }
                return;

            // Needs its own Looper so the listener has a thread to call back on. loop blocks until
            // SignalListener mode 0 quits it after the first signal reading.
            case 1:
                try {
                    Looper.prepare();
                    TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManagerForListen((Context) arg);
                    teleManager.listen(new SignalListener(this, teleManager, 0), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l("@ GetSignalStrengthString::tempThread() -> " + e.getMessage());
                }
                return;

            // A javascript: URL runs the script in the page already loaded. WebView calls must
            // come from the thread that created the view.
            case 2:
                ((CellScanResult) target).webView.loadUrl("javascript:" + (String) arg);
                EDebug.l("ProbeWebView:: executeScript %s", (String) arg);
                return;

            // Same pattern for service state. SignalListener mode 1 unsubscribes and quits this
            // Looper after the first update.
            case 3:
                try {
                    Looper.prepare();
                    TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManager((Context) arg);
                    teleManager.listen(new SignalListener(this, teleManager, 1), PhoneStateListener.LISTEN_SERVICE_STATE);
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;

            // Builds one JSON array of devices and reports it through the session callback. A
            // failed put reports an error and the loop goes on. Any other exception reports an
            // error instead of the array.
            case 4: {
                ScanSession session = ((DeviceScanContext) target).session;
                ArrayList devices = (ArrayList) arg;
                try {
                    JSONArray array = new JSONArray();
                    for (DeviceEntry entry : (ArrayList<DeviceEntry>) devices) {
                        JSONObject object = new JSONObject();
                        Boolean reachable = entry.reachable;
                        Boolean include = Boolean.TRUE;
                        // Unreachable devices are left out when only reachable ones are wanted
                        if ((Boolean) session.onlyReachable && !reachable) {
                            include = Boolean.FALSE;
                        }
                        if (include) {
                            try {
                                object.put("IPAddr", entry.ipAddress);
                                object.put("HWAddr", entry.hwAddress);
                                object.put("Device", entry.device);
                                object.put("isReachable", entry.reachable);
                            } catch (JSONException e) {
                                ((JsCallback) session.result).error("Exception", e.getMessage(), null);
                            }
                            array.put(object);
                        }
                    }
                    ((JsCallback) session.result).success(array.toString());
                } catch (Exception e) {
                    ((JsCallback) session.result).error("Exception", e.getMessage(), null);
                }
                return;
            }

            // Kinds 5 and 6 keep the queue in opposite fields: here the queue is target, in kind 6
            // it is arg.
            case 5:
                ((TaskQueue) target).enqueue((Dispatcher) arg);
                return;

            case 6:
                ((TaskQueue) arg).enqueue((Event) target);
                return;

            // Drains the BoundedDispatcher's queue on this worker. Each task's Throwable is
            // logged, not rethrown, so one failing task does not stop the rest.
            default: {
                BoundedDispatcher coroutine;
                Dispatcher dispatcher;
                int n = 0;
                while (true) {
                    try {
                        ((Runnable) arg).run();
                    } catch (Throwable th) {
                        Logger.error(LogTags.TAG, th);
                    }
                    coroutine = (BoundedDispatcher) target;
                    AtomicIntegerFieldUpdater updater = BoundedDispatcher.runningWorkers;
                    Runnable next = coroutine.nextTask();
                    // An empty queue ends this worker.
                    if (next == null) {
                        return;
                    }
                    arg = next;
                    // After 16 tasks in a row, hand this worker back to the dispatcher if it wants that
                    if (++n < 16) {
                        continue;
                    }
                    // n is never reset. Tasks 1 to 15 run without a check, and from the 16th on
                    // the dispatcher is asked before every further task.
                    dispatcher = coroutine.dispatcher;
                    if (dispatcher.isDispatchNeeded(coroutine)) {
                        break;
                    }
                }
                // Redispatches this same Runnable with arg already set to the fetched task, so
                // that task runs first on the new turn and is not lost.
                dispatcher.dispatch(coroutine, this);
                return;
            }
        }
    }
}
