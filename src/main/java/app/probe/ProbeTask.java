/*
 * Runs one of four background jobs chosen by kind. Kind 0 is a once-a-second loop counting
 * stronger neighbour cells. Kind 1 is a one-shot signal-strength read. Kind 2 is a JavaScript call
 * into a probe's WebView. Kind 3 is a one-shot service-state wait. Kinds 1 and 3 turn the running
 * thread into a Looper thread and give SignalListener a reference back to this task. That listener
 * unregisters and quits the Looper after its first matching callback, which is what lets run
 * return.
 */
package app.probe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Public.EDebug;

import app.metrics.CellStateModule;

import passive.measure.PhoneUtils;

/**
 * One Runnable whose kind picks the job. target and arg change meaning per kind, so each
 * constructor must be paired with a kind that expects those types. (The library kinds that were
 * merged into this class, which nothing in the program reached, are left out.)
 */
public final class ProbeTask implements Runnable {
    public final int kind;
    public Object arg;
    public final Object target;

    /**
     * Both constructors set the same fields; only the parameter order differs, so target is the
     * third argument here and the first in the other constructor.
     */
    public ProbeTask(final int ka, final Object arg, final Object mReferenceObj) {
        this.arg = arg;
        this.kind = ka;
        this.target = mReferenceObj;
    }

    public ProbeTask(final Object value, final Object mReferenceObj, final int ka) {
        this.kind = ka;
        this.target = value;
        this.arg = mReferenceObj;
    }

    @Override
    public final void run() {
        // Any kind other than 0 to 3 does nothing.
        switch (kind) {

            // Kind 0: target is a SparseIntArray updated in place, and arg is a Context.
            // Interrupting the thread ends the loop or the sleep, and the InterruptedException
            // exits quietly.
            case 0:
                try {
                    SparseIntArray neightborsInfo = (SparseIntArray) target;
                    while (!Thread.interrupted()) {
                        TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManager((Context) arg);
                        CellStateModule.countStrongerNeighbors(PCellInfo.getCellListSupportBGAndroid10((Context) arg, teleManager), neightborsInfo);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;

            case 1:
                try {
                    // Looper.prepare throws if this thread already has a Looper, so kinds 1 and 3
                    // need a fresh thread; that failure is only logged.
                    Looper.prepare();
                    TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManagerForListen((Context) arg);
                    // Kind 1: SignalListener mode 0 stores the first reading in target, which must
                    // be a SignalStrength[].
                    teleManager.listen(new SignalListener(this, teleManager, 0), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    // Blocks until the listener quits this thread's Looper.
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l("@ GetSignalStrengthString::tempThread() -> " + e.getMessage());
                }
                return;

            // Kind 2: target is a CellScanResult and arg is script text without the "javascript:"
            // prefix; WebView calls must come from the WebView's own thread, so this kind has to
            // run there.
            case 2:
                ((CellScanResult) target).webView.loadUrl("javascript:" + (String) arg);
                EDebug.l("ProbeWebView:: executeScript %s", (String) arg);
                return;

            case 3:
                try {
                    Looper.prepare();
                    TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManager((Context) arg);
                    // Kind 3: listener mode 1 records nothing; it only unregisters and ends the
                    // loop on the first service-state change.
                    teleManager.listen(new SignalListener(this, teleManager, 1), PhoneStateListener.LISTEN_SERVICE_STATE);
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;
        }
    }
}
