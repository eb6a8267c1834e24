/*
 * Routes PhoneStateListener callbacks to one of several receivers, chosen by the mode given at
 * construction, and casts the shared target object to the type that mode expects. Mode 1 copies
 * signal, service, call and data-connection state into a PState. Modes 2 and 3 log signal and
 * service state strings only when their hash changes. Mode 0 feeds NetworkTypeTracker. Modes 4, 5
 * and 6 are one-shot probes that store a single result and unregister themselves; 4 and 5 also
 * quit the current non-main looper. Any callback a mode does not handle just calls the superclass.
 */
package app.platform.bridge;

import android.os.Build;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import app.debug.NetworkUtils;
import app.debug.TelephonyListenerTask;
import app.events.SdkUtils;
import cell.LocationUtils;
import app.probe.ProbeCommands;
import app.probe.SignalCollector;
import app.bradania.BradaNiaUtils;
import speedtest.MeasurementRunnable;
import app.task.TaskRunner;
import passive.measure.PhoneUtils;

import java.lang.reflect.Method;
import java.util.Iterator;

public final class TelephonyStateListener extends PhoneStateListener {

    // Selects which kind of target this listener reports to
    public final int mode;
    /**
     * The runtime type must match mode, or the casts throw ClassCastException: TelephonyManager
     * for 0, PState for 1, MeasurementRunnable for 2, SignalCollector for 3, TelephonyListenerTask
     * for 4 and 5, TaskRunner for 6. A mismatch only shows up when a callback for that mode
     * arrives.
     */
    public final Object target;

    public TelephonyStateListener(Object target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    /**
     * Only reached in mode 1. The timestamp and resetSignals come before the try, so they happen
     * even when parsing throws. A parsing exception is caught at the end, and the fields written
     * before the failure keep their new values.
     */
    private void recordSignalStrength(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        ((PState) this.target).signalStrengthsChangedTimestamp = System.currentTimeMillis();
        ((PState) this.target).resetSignals();

        try {
            ((PState) target).lSignalStrengthStr = signalStrength.toString();
            ((PState) target).lSignalStrength = signalStrength;

            // getCellSignalStrengths exists only from API 29. Older releases take the legacy
            // branch, which reads the per-technology getters of SignalStrength, keyed by the
            // network type already stored in the PState.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only the first reported strength of each technology is taken
                boolean nr = false;
                boolean lte = false;
                boolean wcdma = false;
                boolean cdma = false;
                boolean tdscdma = false;
                boolean gsm = false;

                // Each flag is set at the end of its technology's block. A later entry of the same
                // class then fails the instanceof-and-not-flag test in every branch and is
                // ignored.
                Iterator<CellSignalStrength> iterator = signalStrength.getCellSignalStrengths().iterator();

                while (iterator.hasNext()) {
                    CellSignalStrength cellSignalStrength = iterator.next();
                    // Each NR metric is written only when its LocationUtils validator returns
                    // non-null. A rejected value leaves that field unwritten by this report.
                    if (cellSignalStrength instanceof CellSignalStrengthNr && !nr) {
                        if (LocationUtils.validateNrSsSinr(((CellSignalStrengthNr) cellSignalStrength).getSsSinr()) != null) {
                            ((PState) target).lNR_SS_SINR = ((CellSignalStrengthNr) cellSignalStrength).getSsSinr();
                        }

                        if (LocationUtils.validateNrSsRsrq(((CellSignalStrengthNr) cellSignalStrength).getSsRsrq()) != null) {
                            ((PState) target).lNR_SS_RSRQ = ((CellSignalStrengthNr) cellSignalStrength).getSsRsrq();
                        }

                        // When the SS-RSRP value is rejected, RSRP falls back to getDbm. Both
                        // candidates go through validateNrRsrp, which also checks CSI-RSRP further
                        // down.
                        if (LocationUtils.validateNrRsrp(((CellSignalStrengthNr) cellSignalStrength).getSsRsrp()) != null) {
                            ((PState) target).lNR_SS_RSRP = ((CellSignalStrengthNr) cellSignalStrength).getSsRsrp();
                        } else if (LocationUtils.validateNrRsrp(((CellSignalStrengthNr) cellSignalStrength).getDbm()) != null) {
                            ((PState) target).lNR_SS_RSRP = ((CellSignalStrengthNr) cellSignalStrength).getDbm();
                        }

                        if (LocationUtils.validateNrCsiSinr(((CellSignalStrengthNr) cellSignalStrength).getCsiSinr()) != null) {
                            ((PState) target).lNR_CSI_SINR = ((CellSignalStrengthNr) cellSignalStrength).getCsiSinr();
                        }

                        if (LocationUtils.validateNrCsiRsrq(((CellSignalStrengthNr) cellSignalStrength).getCsiRsrq()) != null) {
                            ((PState) target).lNR_CSI_RSRQ = ((CellSignalStrengthNr) cellSignalStrength).getCsiRsrq();
                        }

                        if (LocationUtils.validateNrRsrp(((CellSignalStrengthNr) cellSignalStrength).getCsiRsrp()) != null) {
                            ((PState) target).lNR_CSI_RSRP = ((CellSignalStrengthNr) cellSignalStrength).getCsiRsrp();
                        }

                        if (LocationUtils.validateNrLevel(((CellSignalStrengthNr) cellSignalStrength).getLevel()) != null) {
                            ((PState) target).lNR_LEVEL = ((CellSignalStrengthNr) cellSignalStrength).getLevel();
                        }

                        nr = true;
                    } else if (cellSignalStrength instanceof CellSignalStrengthLte && !lte) {
                        ((PState) target).lLTE_RSRP_RAW = ((CellSignalStrengthLte) cellSignalStrength).getRsrp();
                        ((PState) target).lLTE_RSRQ_RAW = ((CellSignalStrengthLte) cellSignalStrength).getRsrq();

                        // The RAW fields above keep the unfiltered readings. If getRsrp fails the
                        // range check, the ASU level is converted by convertCode0To97 and checked
                        // again with the same check. Integer.MAX_VALUE is stored when either step
                        // returns null.
                        if (SdkUtils.boxIfNeg140ToNeg44(((CellSignalStrengthLte) cellSignalStrength).getRsrp()) != null) {
                            ((PState) target).lLTE_RSRP = ((CellSignalStrengthLte) cellSignalStrength).getRsrp();
                        } else {
                            Integer fromAsu = SdkUtils.convertCode0To97(
                                    ((CellSignalStrengthLte) cellSignalStrength).getAsuLevel()
                            );
                            fromAsu = fromAsu != null ? SdkUtils.boxIfNeg140ToNeg44(fromAsu) : null;
                            ((PState) target).lLTE_RSRP = fromAsu != null ? fromAsu : Integer.MAX_VALUE;
                        }

                        if (SdkUtils.boxIfNeg20ToNeg3(((CellSignalStrengthLte) cellSignalStrength).getRsrq()) != null) {
                            ((PState) target).lLTE_RSRQ = ((CellSignalStrengthLte) cellSignalStrength).getRsrq();
                        }

                        // getRssnr is divided by ten with integer division before the check, which
                        // truncates toward zero: 135 gives 13, and -15 gives -1. lLTE_RSSNR gets
                        // the quotient, while SNR keeps the undivided value.
                        if (SdkUtils.boxIfNeg10To40(((CellSignalStrengthLte) cellSignalStrength).getRssnr() / 10) != null) {
                            ((PState) target).lLTE_RSSNR = ((CellSignalStrengthLte) cellSignalStrength).getRssnr() / 10;
                            ((PState) target).SNR = ((CellSignalStrengthLte) cellSignalStrength).getRssnr();
                        }

                        if (SdkUtils.boxIf0To15(((CellSignalStrengthLte) cellSignalStrength).getCqi()) != null) {
                            ((PState) target).lLTE_CQI = ((CellSignalStrengthLte) cellSignalStrength).getCqi();
                        }

                        if (SdkUtils.boxIfNeg113ToNeg51(((CellSignalStrengthLte) cellSignalStrength).getRssi()) != null) {
                            ((PState) target).lLTE_RSSI = ((CellSignalStrengthLte) cellSignalStrength).getRssi();
                        }

                        if (SdkUtils.boxIfOrdinal0To4(((CellSignalStrengthLte) cellSignalStrength).getLevel()) != null) {
                            ((PState) target).lLTE_LEVEL = ((CellSignalStrengthLte) cellSignalStrength).getLevel();
                        }

                        if (SdkUtils.boxIf0To1282(((CellSignalStrengthLte) cellSignalStrength).getTimingAdvance()) != null) {
                            ((PState) target).lLTE_TIMING_ADVANCE = ((CellSignalStrengthLte) cellSignalStrength).getTimingAdvance();
                        }
                        lte = true;
                    } else if (cellSignalStrength instanceof CellSignalStrengthWcdma && !wcdma) {
                        // getEcNo exists only from API 30, so on API 29 lWCDMA_ECNO is not
                        // written.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ((PState) target).lWCDMA_ECNO = ((CellSignalStrengthWcdma) cellSignalStrength).getEcNo();
                        }

                        ((PState) target).lWCDMA_RSCP_RAW = ((CellSignalStrengthWcdma) cellSignalStrength).getDbm();

                        // Follows the LTE RSRP pattern. The range-checked getDbm is used first,
                        // then the ASU level mapped by mapRange0To96 and checked again, and
                        // Integer.MAX_VALUE when neither passes.
                        if (SdkUtils.boxIfNeg120ToNeg24(((CellSignalStrengthWcdma) cellSignalStrength).getDbm()) != null) {
                            ((PState) target).lWCDMA_RSCP = ((CellSignalStrengthWcdma) cellSignalStrength).getDbm();
                        } else {
                            Integer fromAsu = SdkUtils.mapRange0To96(
                                    ((CellSignalStrengthWcdma) cellSignalStrength).getAsuLevel()
                            );
                            fromAsu = fromAsu != null ? SdkUtils.boxIfNeg120ToNeg24(fromAsu) : null;
                            ((PState) target).lWCDMA_RSCP = fromAsu != null ? fromAsu : Integer.MAX_VALUE;
                        }

                        wcdma = true;
                    } else if (cellSignalStrength instanceof CellSignalStrengthCdma && !cdma) {
                        // dBm is taken from the first of CDMA, EV-DO and then generic getDbm that
                        // validateCdmaDbm accepts. Ec/Io tries CDMA and then EV-DO. When no
                        // candidate passes, the field is not written.
                        if (LocationUtils.validateCdmaDbm(((CellSignalStrengthCdma) cellSignalStrength).getCdmaDbm()) != null) {
                            ((PState) target).lCDMA_dBm = ((CellSignalStrengthCdma) cellSignalStrength).getCdmaDbm();
                        } else if (LocationUtils.validateCdmaDbm(((CellSignalStrengthCdma) cellSignalStrength).getEvdoDbm()) != null) {
                            ((PState) target).lCDMA_dBm = ((CellSignalStrengthCdma) cellSignalStrength).getEvdoDbm();
                        } else if (LocationUtils.validateCdmaDbm(((CellSignalStrengthCdma) cellSignalStrength).getDbm()) != null) {
                            ((PState) target).lCDMA_dBm = ((CellSignalStrengthCdma) cellSignalStrength).getDbm();
                        }

                        if (LocationUtils.validateCdmaEcio(((CellSignalStrengthCdma) cellSignalStrength).getCdmaEcio()) != null) {
                            ((PState) target).lCDMA_ECIO = ((CellSignalStrengthCdma) cellSignalStrength).getCdmaEcio();
                        } else if (LocationUtils.validateCdmaEcio(((CellSignalStrengthCdma) cellSignalStrength).getEvdoEcio()) != null) {
                            ((PState) target).lCDMA_ECIO = ((CellSignalStrengthCdma) cellSignalStrength).getEvdoEcio();
                        }

                        if (LocationUtils.validateEvdoSnr(((CellSignalStrengthCdma) cellSignalStrength).getEvdoSnr()) != null) {
                            ((PState) target).lEVDO_SNR = ((CellSignalStrengthCdma) cellSignalStrength).getEvdoSnr();
                        }

                        if (LocationUtils.validateCdmaLevel(((CellSignalStrengthCdma) cellSignalStrength).getLevel()) != null) {
                            ((PState) target).lCDMA_LEVEL = ((CellSignalStrengthCdma) cellSignalStrength).getLevel();
                        }

                        cdma = true;
                    } else if (cellSignalStrength instanceof CellSignalStrengthTdscdma && !tdscdma) {
                        // RSCP is preferred and getDbm is the fallback, both checked by
                        // validateRssiDbm. The result lands in lTDSCDMA_RSRP.
                        if (BradaNiaUtils.validateRssiDbm(((CellSignalStrengthTdscdma) cellSignalStrength).getRscp()) != null) {
                            ((PState) target).lTDSCDMA_RSRP = ((CellSignalStrengthTdscdma) cellSignalStrength).getRscp();
                        } else if (BradaNiaUtils.validateRssiDbm(((CellSignalStrengthTdscdma) cellSignalStrength).getDbm()) != null) {
                            ((PState) target).lTDSCDMA_RSRP = ((CellSignalStrengthTdscdma) cellSignalStrength).getDbm();
                        }

                        if (BradaNiaUtils.validateLevel0To4(((CellSignalStrengthTdscdma) cellSignalStrength).getLevel()) != null) {
                            ((PState) target).lTDSCDMA_LEVEL = ((CellSignalStrengthTdscdma) cellSignalStrength).getLevel();
                        }

                        tdscdma = true;
                    } else if (cellSignalStrength instanceof CellSignalStrengthGsm && !gsm) {
                        ((PState) target).lGSM_RSSI_RAW = ((CellSignalStrengthGsm) cellSignalStrength).getDbm();
                        ((PState) target).lGSM_BER_RAW = ((CellSignalStrengthGsm) cellSignalStrength).getBitErrorRate();

                        // Same chain as LTE: dBm first, then the ASU level run through
                        // decodeGainCode and the range check again, then Integer.MAX_VALUE.
                        if (BradaNiaUtils.validateRssiRange(((CellSignalStrengthGsm) cellSignalStrength).getDbm()) != null) {
                            ((PState) target).lGSM_RSSI = ((CellSignalStrengthGsm) cellSignalStrength).getDbm();
                        } else {
                            Integer fromAsu = BradaNiaUtils.decodeGainCode(
                                    ((CellSignalStrengthGsm) cellSignalStrength).getAsuLevel()
                            );
                            fromAsu = fromAsu != null ? BradaNiaUtils.validateRssiRange(fromAsu) : null;
                            ((PState) target).lGSM_RSSI = fromAsu != null ? fromAsu : Integer.MAX_VALUE;
                        }

                        // BER is range-checked with validateLevel0To7, while the RAW BER above is
                        // stored unchecked.
                        if (BradaNiaUtils.validateLevel0To7(((CellSignalStrengthGsm) cellSignalStrength).getBitErrorRate()) != null) {
                            ((PState) target).lGSM_BER = ((CellSignalStrengthGsm) cellSignalStrength).getBitErrorRate();
                        }

                        if (BradaNiaUtils.validateLevel0To4Alt(((CellSignalStrengthGsm) cellSignalStrength).getLevel()) != null) {
                            ((PState) target).lGSM_LEVEL = ((CellSignalStrengthGsm) cellSignalStrength).getLevel();
                        }

                        if (BradaNiaUtils.validateRange0To219(((CellSignalStrengthGsm) cellSignalStrength).getTimingAdvance()) != null) {
                            ((PState) target).lGSM_TIMING_ADVANCE = ((CellSignalStrengthGsm) cellSignalStrength).getTimingAdvance();
                        }
                        gsm = true;
                    }
                }
            } else {
                // The legacy path decodes getGsmSignalStrength once. It reuses that value as the
                // 2G RSSI and as the 3G RSCP, and a null decode becomes Integer.MAX_VALUE before
                // those checks.
                Integer decoded = BradaNiaUtils.decodeGainCode(signalStrength.getGsmSignalStrength());
                int rsrp = decoded != null ? decoded : Integer.MAX_VALUE;
                // The branch is chosen by the tNetworkType already stored in the PState, not by
                // this report, and other network types write no signal field. The 2G branch also
                // fills the CDMA dBm and Ec/Io from the legacy getters and writes
                // Integer.MAX_VALUE for any value its validator rejects. The 3G and 4G branches
                // instead leave rejected fields unwritten.
                if (NetworkUtils.is2G(((PState) target).tNetworkType)) {
                    ((PState) target).lGSM_RSSI_RAW = rsrp;
                    ((PState) target).lGSM_BER_RAW = signalStrength.getGsmBitErrorRate();

                    ((PState) target).lGSM_RSSI = BradaNiaUtils.validateRssiRange(rsrp) != null ? rsrp : Integer.MAX_VALUE;
                    ((PState) target).lGSM_BER = BradaNiaUtils.validateLevel0To7(signalStrength.getGsmBitErrorRate()) != null ? signalStrength.getGsmBitErrorRate() : Integer.MAX_VALUE;

                    ((PState) target).lCDMA_dBm = LocationUtils.validateCdmaDbm(signalStrength.getCdmaDbm()) != null ? signalStrength.getCdmaDbm() : Integer.MAX_VALUE;
                    ((PState) target).lCDMA_ECIO = LocationUtils.validateCdmaEcio(signalStrength.getCdmaEcio()) != null ? signalStrength.getCdmaEcio() : Integer.MAX_VALUE;
                } else if (NetworkUtils.is3G(((PState) target).tNetworkType)) {
                    ((PState) target).lWCDMA_RSCP_RAW = rsrp;
                    // Out-of-range RSCP leaves lWCDMA_RSCP unwritten, although the RAW value is
                    // always stored.
                    if (SdkUtils.boxIfNeg120ToNeg24(rsrp) != null) {
                        ((PState) target).lWCDMA_RSCP = rsrp;
                    }
                } else if (NetworkUtils.is4G(((PState) target).tNetworkType)) {
                    // LTE getters are hidden on older API levels
                    try {
                        // The getters are looked up by name at run time. If one is missing or
                        // throws, the Throwable catch skips the rest. Fields read earlier stay
                        // written, in this order: RSRP, then RSRQ, RSSNR and CQI.
                        Class<?> cls = signalStrength.getClass();

                        int lteRsrp = (int) cls.getMethod("getLteRsrp")
                                    .invoke(signalStrength);

                        ((PState) target).lLTE_RSRP_RAW = lteRsrp;
                        if (SdkUtils.boxIfNeg140ToNeg44(lteRsrp) != null) {
                            ((PState) target).lLTE_RSRP = lteRsrp;
                        }

                        int asu = (int) cls.getMethod("getLteRsrq")
                                    .invoke(signalStrength);

                        ((PState) target).lLTE_RSRQ_RAW = asu;
                        if (SdkUtils.boxIfNeg20ToNeg3(asu) != null) {
                            ((PState) target).lLTE_RSRQ = asu;
                        }

                        // Applies the same truncating division by ten as the API 29 path, so 95
                        // becomes 9 before the range check.
                        Integer rawRssnr = (Integer) cls.getMethod("getLteRssnr")
                                    .invoke(signalStrength);

                        int snr = rawRssnr / 10;
                        if (SdkUtils.boxIfNeg10To40(snr) != null) {
                            ((PState) target).lLTE_RSSNR = snr;
                        }

                        int cqi = (int) cls.getMethod("getLteCqi")
                                    .invoke(signalStrength);

                        if (SdkUtils.boxIf0To15(cqi) != null) {
                            ((PState) target).lLTE_CQI = cqi;
                        }

                    } catch (Throwable e) {
                        EDebug.l(e);
                    }
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

    }

    /**
     * Mode 1 hands off to recordSignalStrength, which calls the superclass itself. Modes 2 and 3
     * feed a value store and log the report string only when its hash differs from the last stored
     * hash. All other modes just call the superclass.
     */
    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        switch (mode) {
            case 1:
                recordSignalStrength(signalStrength);
                break;
            case 2:
                super.onSignalStrengthsChanged(signalStrength);

                try {
                    ((MeasurementRunnable) target).owner.signalStrengthTracker.insertSignalStrengthValue(signalStrength);
                    // insertSignalStrengthValue runs before this null check, so it also receives
                    // null reports; only the string log skips them.
                    if (signalStrength != null) {
                        // Only the most recent hash is kept. Consecutive duplicates are dropped,
                        // but a value that returns after a different one is logged again: A, B, A
                        // gives three entries.
                        if (!NetworkUtils.md5WithSuffix(signalStrength.toString()).contentEquals(((MeasurementRunnable) target).owner.signalStrengthHash)) {
                            ((MeasurementRunnable) target).owner.signalStrengthLog.put(System.currentTimeMillis(), signalStrength.toString());
                            ((MeasurementRunnable) target).owner.signalStrengthHash = NetworkUtils.md5WithSuffix(signalStrength.toString());
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            case 3:
                super.onSignalStrengthsChanged(signalStrength);

                try {
                    ((SignalCollector) target).values.insertSignalStrengthValue(signalStrength);

                    if (signalStrength != null) {
                        // Same deduplication as mode 2. SignalCollector's network field holds the
                        // last hash, and extras holds the log.
                        if (!NetworkUtils.md5WithSuffix(signalStrength.toString()).contentEquals(((SignalCollector) target).network)) {
                            ((SignalCollector) target).extras.put(System.currentTimeMillis(), signalStrength.toString());

                            ((SignalCollector) target).network = NetworkUtils.md5WithSuffix(signalStrength.toString());
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            default:
                super.onSignalStrengthsChanged(signalStrength);
        }

    }

    /**
     * Mode 1 records the connection state and its time in the PState. Every other mode only calls
     * the superclass.
     */
    @Override
    public final void onDataConnectionStateChanged(int state) {
        switch (mode) {
            case 1:
                super.onDataConnectionStateChanged(state);
                ((PState) target).dataConnectionStateChangedTimestamp = System.currentTimeMillis();
                try {
                    ((PState) target).lDataConnection = state;
                } catch (Exception error) {
                    EDebug.l(error);
                }
                break;
            default:
                super.onDataConnectionStateChanged(state);
        }
    }

    /**
     * Mode 0 passes 0 as the override, which equals
     * TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE, so NetworkTypeTracker decides by
     * networkType alone; this mode never calls the superclass.
     */
    @Override
    public final void onDataConnectionStateChanged(int state, int networkType) {
        switch (mode) {
            case 0:
                NetworkTypeTracker.updateNetworkType(0, networkType);
                break;
            case 5:
                super.onDataConnectionStateChanged(state, networkType);

                // Unregistering with LISTEN_NONE makes mode 5 one-shot. The finally block runs
                // whether or not storing or unregistering throws, so the looper quit happens
                // either way.
                try {
                    ((TelephonyListenerTask) target).ids[0] = networkType;
                    ((TelephonyListenerTask) target).telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    // End this thread's looper unless it is the main thread
                    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        if (Looper.myLooper() != null) {
                            Looper.myLooper().quit();
                        }
                    }
                }
                break;
            default:
                super.onDataConnectionStateChanged(state, networkType);
                break;
        }
    }

    /**
     * Mode 1 stores the call state and its time. incomingNumber goes only to the superclass and is
     * not kept.
     */
    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        switch (mode) {
            case 1:
                super.onCallStateChanged(state, incomingNumber);
                ((PState) target).callStateChangedTimestamp = System.currentTimeMillis();

                try {
                    ((PState) target).lCallState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            default:
                super.onCallStateChanged(state, incomingNumber);
        }
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        switch (mode) {
            case 1:
                super.onServiceStateChanged(serviceState);
                ((PState) target).serviceStateChangedTimestamp = System.currentTimeMillis();

                try {
                    ((PState) target).lServiceStateStr = serviceState.toString();
                    ((PState) target).lServiceState = serviceState.getState();
                    // getDuplexMode, getChannelNumber and getCellBandwidths exist only from API
                    // 28, so older releases skip these fields. Any duplex mode other than FDD or
                    // TDD stores null, and a channel number of -1 becomes Integer.MAX_VALUE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            ((PState) target).lDuplexMode = "FDD";
                        } else if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            ((PState) target).lDuplexMode = "TDD";
                        } else {
                            ((PState) target).lDuplexMode = null;
                        }

                        ((PState) target).lChNumber = serviceState.getChannelNumber() != -1 ? serviceState.getChannelNumber() : Integer.MAX_VALUE;
                        ((PState) target).lCellBandwidths = serviceState.getCellBandwidths();
                    }
                } catch (Exception error) {
                    EDebug.l(error);
                }
                break;
            case 2:
                super.onServiceStateChanged(serviceState);

                try {
                    if (serviceState != null) {
                        // Logs the service state string on the owner only when its hash differs
                        // from the last one stored there. A null state is ignored.
                        if (!NetworkUtils.md5WithSuffix(serviceState.toString()).contentEquals(((MeasurementRunnable) target).owner.serviceStateHash)) {
                            ((MeasurementRunnable) target).owner.serviceStateLog.put(System.currentTimeMillis(), serviceState.toString());
                            ((MeasurementRunnable) target).owner.serviceStateHash = NetworkUtils.md5WithSuffix(serviceState.toString());
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            case 3:
                super.onServiceStateChanged(serviceState);

                try {
                    // The error field holds the previous generation label. A change in label,
                    // compared ignoring case, appends "old|new" to cells, so a stored A followed
                    // by B adds "A|B". The first call finds error still null and adds nothing.
                    TelephonyManager telephonyManager = PhoneUtils.getInstance().getTelephonyManager(((SignalCollector) target).context);
                    String type = NetworkUtils.getNetworkGeneration(((SignalCollector) target).context, telephonyManager);
                    if (((SignalCollector) target).error != null && !type.equalsIgnoreCase(((SignalCollector) target).error)) {
                        ((SignalCollector) target).cells.add(((SignalCollector) target).error + "|" + type);
                    }

                    ((SignalCollector) target).error = type;

                    // Same hash-based deduplication of the service state string, with text as the
                    // last hash and cellMap as the log.
                    if (serviceState != null && !NetworkUtils.md5WithSuffix(serviceState.toString()).contentEquals(((SignalCollector) target).text)) {
                        ((SignalCollector) target).cellMap.put(System.currentTimeMillis(), serviceState.toString());
                        ((SignalCollector) target).text = NetworkUtils.md5WithSuffix(serviceState.toString());
                    }

                    // ProbeCommands.isRunning is overwritten with the roaming result only while no
                    // probe is busy and Wi-Fi is not connected. Otherwise it keeps its previous
                    // value.
                    if (!ProbeCommands.isBusy && !NetworkUtils.isWifiConnected(((SignalCollector) target).context)) {
                        ProbeCommands.isRunning = NetworkUtils.isRoaming(((SignalCollector) target).context, telephonyManager);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            case 6:
                // Mode 6 writes one code into the first cell of the Integer array in slot0, then
                // unregisters through the TelephonyManager in slot2. Unregistering sits after the
                // try, so it follows both success and failure. Any failure inside, a null
                // serviceState included, stores Integer.MAX_VALUE.
                Object object = target;
                try {
                    super.onServiceStateChanged(serviceState);

                    boolean nsaActive = false;
                    boolean nrAvailable = false;
                    boolean nrConnected = false;

                    // NSA is detected from any of three substrings of the state's text.
                    // Availability is detected from either spacing of "isNrAvailable".
                    String stateText = serviceState.toString();
                    if (stateText.contains("nrState=CONNECTED") ||
                        stateText.contains("nsaState=5") ||
                        (stateText.contains("EnDc=true") && stateText.contains("5G Allocated=true"))) {
                        nsaActive = true;
                    }

                    if (stateText.contains("isNrAvailable=true") ||
                        stateText.contains("isNrAvailable = true")) {
                        nrAvailable = true;
                    }

                    // Vendor-specific NR state getters
                    try {
                        // Every public method named getNrStatus or getNrState is invoked
                        // reflectively, and a return of 3 sets nrConnected. A failure aborts only
                        // this scan through the inner catch and keeps the substring results.
                        for (Method method : serviceState.getClass().getMethods()) {
                            if ((method.getName().contentEquals("getNrStatus") || method.getName().contentEquals("getNrState"))
                                && (int) method.invoke(serviceState) == 3) {
                                        nrConnected = true;
                                }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    // Both NSA signals give 100, availability alone gives 101, and no signal gives
                    // Integer.MAX_VALUE.
                    if (nsaActive) {
                        EDebug.l("onServiceStateChanged:: NSA (is5gActive)");
                        ((Integer[]) ((TaskRunner) object).slot0)[0] = 100;
                    } else if (nrConnected) {
                        EDebug.l("onServiceStateChanged:: NSA (getNrStatus || getNrState)");
                        ((Integer[]) ((TaskRunner) object).slot0)[0] = 100;
                    } else if (nrAvailable) {
                        ((Integer[]) ((TaskRunner) object).slot0)[0] = 101;
                    } else {
                        ((Integer[]) ((TaskRunner) object).slot0)[0] = Integer.MAX_VALUE;
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                    ((Integer[]) ((TaskRunner) object).slot0)[0] = Integer.MAX_VALUE;
                }
                ((TelephonyManager) ((TaskRunner) object).slot2).listen(this, PhoneStateListener.LISTEN_NONE);
                break;
            default:
                super.onServiceStateChanged(serviceState);
        }
    }

    /**
     * Mode 0 passes the override type and the TelephonyManager's current data network type to
     * NetworkTypeTracker. Mode 4 is a one-shot probe like mode 5 above: it stores the override
     * type in ids[0], unregisters and quits a non-main looper.
     */
    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        switch (mode) {
            case 0:
                NetworkTypeTracker.updateNetworkType(telephonyDisplayInfo.getOverrideNetworkType(), ((TelephonyManager) target).getDataNetworkType());
                return;
            case 4:
                try {
                    // getOverrideNetworkType needs API 30. Below that, ids[0] is left untouched,
                    // but the listener still unregisters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ((TelephonyListenerTask) target).ids[0] = telephonyDisplayInfo.getOverrideNetworkType();
                    }
                    ((TelephonyListenerTask) target).telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    // End this thread's looper unless it is the main thread
                    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        if (Looper.myLooper() != null) {
                            Looper.myLooper().quit();
                        }
                    }
                }
                break;
            default:
                super.onDisplayInfoChanged(telephonyDisplayInfo);
        }
    }

}
