package com.bradania.android.sdk.Models.Passive;

import android.content.Context;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.SCellInfo;

import app.debug.NetworkUtils;
import app.platform.bridge.TelephonyStateListener;
import passive.measure.PhoneUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The radio state of one SIM. The l* values come from a listener (TelephonyStateListener mode 1)
 * that runs on its own looper while new states are generated; the t* values are read from the
 * telephony manager by each generateNewState. Integer.MAX_VALUE marks a value that is not known.
 */
public final class PState {
    public int subscriptionId;
    public TelephonyManager telephonyManager;
    public PhoneStateListener pStateListener;
    public final Looper[] listenersLooperForPState = new Looper[1];

    public long generateNewStateTimestamp;
    public long signalStrengthsChangedTimestamp;
    public long dataConnectionStateChangedTimestamp;
    public long callStateChangedTimestamp;
    public long serviceStateChangedTimestamp;

    public String lSignalStrengthStr;
    public SignalStrength lSignalStrength;
    public int lGSM_RSSI, lGSM_RSSI_RAW, lGSM_BER, lGSM_BER_RAW, lGSM_LEVEL, lGSM_TIMING_ADVANCE;
    public int lCDMA_dBm, lCDMA_ECIO, lCDMA_LEVEL, lEVDO_SNR;
    public int lTDSCDMA_RSRP, lTDSCDMA_LEVEL;
    public int lWCDMA_RSCP, lWCDMA_RSCP_RAW, lWCDMA_ECNO;
    public int lLTE_RSRP, lLTE_RSRP_RAW, lLTE_RSRQ, lLTE_RSRQ_RAW, lLTE_RSSNR, lLTE_CQI, lLTE_RSSI,
            lLTE_LEVEL, lLTE_TIMING_ADVANCE, SNR;
    public int lNR_SS_SINR, lNR_SS_RSRQ, lNR_SS_RSRP, lNR_CSI_SINR, lNR_CSI_RSRQ, lNR_CSI_RSRP,
            lNR_LEVEL;

    public int lDataConnection = Integer.MAX_VALUE;
    public int lCallState = Integer.MAX_VALUE;
    public int lServiceState = Integer.MAX_VALUE;
    public String lServiceStateStr;
    public String lDuplexMode;
    public int lChNumber = Integer.MAX_VALUE;
    public int[] lCellBandwidths;

    public int tCallState = Integer.MAX_VALUE;
    public int tDataState = Integer.MAX_VALUE;
    public int tNetworkType = Integer.MAX_VALUE;
    public long tCellID = -1;
    public int tChNumber = Integer.MAX_VALUE;
    public List<CellInfo> tCellInfoList;
    public PCellInfo tServingCellInfo;
    public String tActiveConnection;

    public PState(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
        resetSignals();
    }

    /** A snapshot of another state's values, without its listener. */
    public PState(PState other) {
        try {
            for (Field field : PState.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            EDebug.l(e);
        }
        pStateListener = null;
    }

    /** One state per active SIM, or one for the default manager when no SIM id can be read. */
    public static List<PState> getPStatePerSIMList(Context context) {
        List<PState> states = new ArrayList<>();
        TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        PhoneUtils.getTelephonyManager(context);
        for (Integer subId : PhoneUtils.getSubscriptionIds()) {
            states.add(new PState(manager.createForSubscriptionId(subId), subId));
        }
        if (states.isEmpty()) {
            Integer subId = PhoneUtils.getDefaultSubId();
            states.add(new PState(manager, subId == null ? -1 : subId));
        }
        return states;
    }

    /** Clears the signal values, so a reading that stopped arriving is not reported again. */
    public void resetSignals() {
        lSignalStrengthStr = null;
        lSignalStrength = null;
        lGSM_RSSI = lGSM_RSSI_RAW = lGSM_BER = lGSM_BER_RAW = lGSM_LEVEL = lGSM_TIMING_ADVANCE = Integer.MAX_VALUE;
        lCDMA_dBm = lCDMA_ECIO = lCDMA_LEVEL = lEVDO_SNR = Integer.MAX_VALUE;
        lTDSCDMA_RSRP = lTDSCDMA_LEVEL = Integer.MAX_VALUE;
        lWCDMA_RSCP = lWCDMA_RSCP_RAW = lWCDMA_ECNO = Integer.MAX_VALUE;
        lLTE_RSRP = lLTE_RSRP_RAW = lLTE_RSRQ = lLTE_RSRQ_RAW = lLTE_RSSNR = lLTE_CQI = lLTE_RSSI = Integer.MAX_VALUE;
        lLTE_LEVEL = lLTE_TIMING_ADVANCE = SNR = Integer.MAX_VALUE;
        lNR_SS_SINR = lNR_SS_RSRQ = lNR_SS_RSRP = lNR_CSI_SINR = lNR_CSI_RSRQ = lNR_CSI_RSRP = lNR_LEVEL = Integer.MAX_VALUE;
    }

    /**
     * Reads the SIM's call, data, network and cell state, and starts the listener, with its
     * 30-second polling, when none runs.
     */
    public void generateNewState(Context context) {
        generateNewStateTimestamp = System.currentTimeMillis();
        try {
            tCallState = telephonyManager.getCallState();
            tDataState = telephonyManager.getDataState();
            tNetworkType = telephonyManager.getDataNetworkType();
        } catch (Exception e) {
            EDebug.l(e);
        }
        tCellInfoList = PCellInfo.getCellListSupportBGAndroid10(context, telephonyManager);
        tServingCellInfo = PCellInfo.getServingCellInfo(tCellInfoList);
        tCellID = tServingCellInfo != null ? tServingCellInfo.getCellId() : -1;
        tChNumber = tServingCellInfo != null ? tServingCellInfo.getChannelNumber() : Integer.MAX_VALUE;
        tActiveConnection = NetworkUtils.isWifiConnected(context) ? "WIFI" : NetworkUtils.getNetworkTypeName(tNetworkType);
        synchronized (this) {
            if (pStateListener == null) {
                new Thread(new PStateLooperRunnable(this, true)).start();
                // The polling task stops the listener, so it starts once the listener is there.
                for (int i = 0; i < 200 && pStateListener == null; i++) {
                    NetworkUtils.sleepSafely(5);
                }
                new Thread(new SignalPollingTask(this)).start();
            }
        }
    }

    /** Starts (listen) or stops the listener on the calling thread's looper. */
    public void _registerListenersForPState(boolean listen) {
        if (listen) {
            pStateListener = new TelephonyStateListener(this, 1);
            telephonyManager.listen(pStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_SERVICE_STATE);
        } else if (pStateListener != null) {
            telephonyManager.listen(pStateListener, PhoneStateListener.LISTEN_NONE);
            pStateListener = null;
        }
    }

    private static Integer known(int value) {
        return value == Integer.MAX_VALUE ? null : value;
    }

    /** The technology of the serving cell, else of the data network: "Gsm", "Wcdma", "Lte", "Nr", "Cdma" or null. */
    private String servingType() {
        if (tServingCellInfo != null && tServingCellInfo.getType() != null) return tServingCellInfo.getType();
        if (NetworkUtils.is5G(tNetworkType)) return "Nr";
        if (NetworkUtils.is4G(tNetworkType)) return "Lte";
        if (NetworkUtils.is3G(tNetworkType)) return "Wcdma";
        return NetworkUtils.is2G(tNetworkType) ? "Gsm" : null;
    }

    /** The serving technology's signal strength (dBm): RSRP, RSCP or RSSI; null when not known. */
    public Integer getSignalLevel() {
        String type = servingType();
        if ("Lte".equals(type)) return known(lLTE_RSRP);
        if ("Nr".equals(type)) return known(lNR_SS_RSRP);
        if ("Wcdma".equals(type)) return known(lWCDMA_RSCP);
        if ("Gsm".equals(type)) return known(lGSM_RSSI);
        return "Cdma".equals(type) ? known(lCDMA_dBm) : null;
    }

    /** The serving technology's signal quality: RSRQ, Ec/No, Ec/Io or the GSM bit error rate. */
    public Integer getSignalQuality() {
        String type = servingType();
        if ("Lte".equals(type)) return known(lLTE_RSRQ);
        if ("Nr".equals(type)) return known(lNR_SS_RSRQ);
        if ("Wcdma".equals(type)) return known(lWCDMA_ECNO);
        if ("Gsm".equals(type)) return known(lGSM_BER);
        return "Cdma".equals(type) ? known(lCDMA_ECIO) : null;
    }

    /** The serving cell's location or tracking area code, null without a serving cell. */
    public Integer getLac() {
        if (tServingCellInfo == null) return null;
        String type = tServingCellInfo.getType();
        return known("Lte".equals(type) || "Nr".equals(type) ? tServingCellInfo.getTAC() : tServingCellInfo.getLAC());
    }

    /** The serving cell of the last generated state, for a test result. */
    public SCellInfo getSCellInfo() {
        return new SCellInfo(subscriptionId, telephonyManager.getNetworkOperator(),
                tNetworkType == Integer.MAX_VALUE ? null : NetworkUtils.getNetworkTypeName(tNetworkType),
                tServingCellInfo != null ? tServingCellInfo.getType() : null, tCellID, tChNumber);
    }

    /** The SIM's entry "subId_<id>" of a sample, which the modules add their values to. */
    public void fillJson(JSONObject json) {
        try {
            JSONObject sim = json.has("subId_" + subscriptionId) ? json.getJSONObject("subId_" + subscriptionId) : new JSONObject();
            sim.put("NetworkOperator", telephonyManager.getNetworkOperator());
            if (tNetworkType != Integer.MAX_VALUE) {
                sim.put("NetworkType", NetworkUtils.getNetworkTypeName(tNetworkType));
            }
            json.put("subId_" + subscriptionId, sim);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
