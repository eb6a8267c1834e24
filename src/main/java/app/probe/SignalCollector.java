/*
 * Keeps a Context and the containers for signal and cell data. When run, it turns its thread into
 * a Looper thread that listens for both signal-strength and service-state changes. The listener is
 * a TelephonyStateListener built with this collector and mode 3. It is stored in the static
 * ProbeCommands.phoneListener, so it can be reached outside this thread.
 */
package app.probe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.SignalStrengthValues;

import java.util.ArrayList;
import java.util.HashMap;

import app.platform.bridge.TelephonyStateListener;

import passive.measure.PhoneUtils;

public final class SignalCollector implements Runnable {

    public final Context context;
    public final SignalStrengthValues values;
    public final HashMap cellMap;
    public final ArrayList cells;
    public final HashMap extras;
    public String text;
    public String network;
    public String error;

    /**
     * Argument order differs from field order: the ArrayList goes to cells, the first HashMap to
     * cellMap and the second to extras.
     */
    public SignalCollector(Context context, SignalStrengthValues signalVal, ArrayList allCellsInfoDescription, HashMap chapCellInfoForMeasurements, HashMap allCellInfoCellDescription) {

        this.context = context;
        this.cells = allCellsInfoDescription;
        this.cellMap = chapCellInfoForMeasurements;
        this.values = signalVal;
        this.extras = allCellInfoCellDescription;
        this.text = "";
        this.network = "";
        this.error = null;
    }

    @Override
    public final void run() {

        // Looper.prepare throws if the thread already has a Looper, and nothing here catches that,
        // so run needs a fresh thread.
        Looper.prepare();
        ProbeCommands.phoneListener = new TelephonyStateListener(this, 3);
        TelephonyManager teleManager = PhoneUtils.getInstance().getTelephonyManager(this.context);
        teleManager.listen(ProbeCommands.phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
        // Blocks while listening; run returns only after something quits this thread's Looper.
        Looper.loop();
    }
}
