/*
 * Gathers passive radio measurements per SIM subscription and writes them into a JSON report, in
 * one of two modes fixed at construction: mode 0 records which cells were seen, and any other mode
 * reports packet-traffic and quality counters. startCollecting keeps a copy of the location and
 * posts a TaskRunner carrying the PState array onto a lazily created HandlerThread. collectCells
 * turns one PState cell list into CellInfoRecord values, drops cells with no usable identity, and
 * merges the rest into a JsonBlockData's PCellInfo list through fillCellInfo. fillJson reads
 * resultsBySubId only when isEnabled holds, writes one subId_<id> object per SIM, and then sets
 * lastUpdate back to -1. finish empties the map and reset stops the worker thread.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.debug.NetworkUtils;
import app.events.SdkUtils;
import cell.LocationUtils;
import app.bradania.BradaNiaUtils;
import app.tasks2.TaskRunner;
import passive.measure.PassiveModule;

/**
 * Passive measurement module. Mode 0 collects neighbour cell visibility per SIM,
 * any other mode collects packet traffic and quality counters per SIM.
 */
public final class SignalModule implements PassiveModule {

    /**
     * Application context taken in the constructor, so no Activity is held; collectCells uses it
     * for the test-app check and the state broadcast.
     */
    public final Context context;

    /**
     * Per-SIM results keyed by subscription id; fillJson casts values to JsonBlockData in mode 0
     * and to PacketStats otherwise, so each mode must store only its own type here, or the cast
     * throws and the catch in fillJson ends that pass.
     */
    public final HashMap<Integer, BlockData> resultsBySubId;

    /**
     * Fixed at construction; 0 selects the neighbour-visibility path and every other value the
     * packet-traffic path, while the constructor skips creating gson only when it is exactly 1.
     */
    public final int mode;

    /**
     * Worker thread for posted TaskRunner jobs; null until the first startCollecting and again
     * after reset, and replaced when found TERMINATED.
     */
    public HandlerThread thrd = null;

    /**
     * Set to -1 by the constructor, by finish and after each fillJson that passed isEnabled;
     * volatile so a write on one thread is seen on others.
     */
    public volatile long lastUpdate;
    /**
     * Own copy of the last non-null location given to startCollecting; isEnabled reports false
     * while it is null.
     */
    public Location lastLocation;

    /**
     * Created in the constructor unless mode is 1, so it stays null in mode 1; typed as Object, so
     * users must cast it.
     */
    public Object gson;

    /* ============================================================================================================= */
    /* PassiveModule methods **/

    @Override
    public final void reset() {
        // quit stops the looper and drops tasks not yet run. The field is cleared, so start
        // creates a new thread instead of posting to the quitting one.
        switch (mode) {
            case 0:
                if (thrd != null) {
                    // quit lets a task that is already running finish; only queued tasks are
                    // dropped.
                    thrd.quit();
                    thrd = null;
                }
                break;
            default:
                if (thrd != null) {
                    thrd.quit();
                    thrd = null;
                }
                break;
        }
    }

    @Override
    public final void startCollecting(final Location pLoc, final PState... pState) {
        switch (mode) {
            case 0:
                // A null varargs array, passed explicitly by the caller, only logs; no thread is
                // created and nothing is posted.
                if (pState == null) {
                    EDebug.l("@ NeighborVisibilityModule::start(): pState == null");
                } else {
                    // A thread that quit or died outside reset shows TERMINATED and is replaced;
                    // it must be started before getLooper, which waits for the looper of a started
                    // thread to be ready.
                    if (thrd == null || thrd.getState() == Thread.State.TERMINATED) {
                        thrd = new HandlerThread("NeighborVisibility");
                        thrd.start();
                    }

                    // A copy, so later changes to the caller's object do not reach the stored one;
                    // a null pLoc keeps the previous location.
                    if (pLoc != null)
                        lastLocation = new Location(pLoc);

                    // Each call posts a new task with code 24 and the state array; tasks on one
                    // looper run one at a time in posting order.
                    new Handler(thrd.getLooper()).post(new TaskRunner(24, this, pState));
                }
                break;
            default:
                if (pState == null) {
                    EDebug.l("@ PacketTrafficAndQualityModule::start(): pState == null");
                } else {
                    if (thrd == null || thrd.getState() == Thread.State.TERMINATED) {
                        thrd = new HandlerThread("PacketTrafficAndQuality");
                        thrd.start();
                    }

                    if (pLoc != null)
                        this.lastLocation = new Location(pLoc);

                    // Same flow as mode 0, on a thread with its own name and with code 25.
                    new Handler(thrd.getLooper()).post(new TaskRunner(25, this, pState));
                }
                break;
        }
    }

    @Override
    public final String getName() {
        switch (mode) {
            case 0:
                return "NeighborVisibility";
            default:
                return "PacketTrafficAndQuality";
        }
    }

    @Override
    public final void finish() {
        // Called from the constructor as well; afterwards isEnabled is false until the map holds a
        // block with data again.
        switch (mode) {
            case 0:
                lastUpdate = -1;
                resultsBySubId.clear();
                break;
            default:
                lastUpdate = -1L;
                resultsBySubId.clear();
                break;
        }
    }

    @Override
    public final boolean isEnabled() {
        // The loop stops at the first block with data, so the result is true only when such a
        // block exists and lastLocation is set. Example: blocks {1: no data, 2: data} with a
        // location give true, the same blocks without a location give false, and an empty map
        // always gives false.
        boolean valid = false;

        switch (mode) {
            case 0:
                for (Integer l : resultsBySubId.keySet()) {
                    final BlockData s = resultsBySubId.get(l);
                    if (s != null && s.hasData()) {
                        valid |= lastLocation != null;
                        break;
                    }
                }
                break;
            default:
                for (Integer l : resultsBySubId.keySet()) {
                    final BlockData s = resultsBySubId.get(l);
                    if (s != null && s.hasData()) {
                        valid |= lastLocation != null;
                        break;
                    }
                }
                break;
        }

        return valid;
    }

    @Override
    public final void fillJson(final JSONObject pJson) {
        switch (mode) {
            case 0:

                // When isEnabled is false nothing is written to pJson and lastUpdate keeps its
                // value.
                if (!isEnabled()) {
                    EDebug.l("NeighborVisibilityModule::getJsonResult: INVALID result");
                } else {

                    System.currentTimeMillis();

                    // An exception on one SIM ends the loop for the remaining SIMs, but keys
                    // already put into pJson stay there.
                    try {
                        for (Integer subId : resultsBySubId.keySet()) {
                            JsonBlockData block = (JsonBlockData) resultsBySubId.get(subId);
                            if (block == null)
                                continue;

                            // An existing subId_<id> object is reused, so keys already present in
                            // pJson for that SIM are kept.
                            if (!pJson.has("subId_" + subId))
                                pJson.put("subId_" + subId, new JSONObject());

                            JSONObject jSim = (JSONObject) pJson.get("subId_" + subId);

                            JSONObject jCellList = new JSONObject();
                            JSONObject jServers = new JSONObject();
                            JSONObject jNeighbors = new JSONObject();

                            // servers and neighbours share one running index
                            int i = 0;
                            // Example: entries [neighbour A, server B, neighbour C] give Servers
                            // {"1": B} and Neighbours {"0": A, "2": C}; keys are unique across
                            // both groups but not contiguous within one.
                            for (PCellInfo cellInfo : block.entries) {
                                // A positive getConnected() files the cell under Servers;
                                // fillCellInfo calls incrementConnected for each scan in which the
                                // cell was registered.
                                if (cellInfo.getConnected() > 0) {

                                    jServers.put(String.valueOf(i++), cellInfo.getJsonObject());
                                } else {

                                    jNeighbors.put(String.valueOf(i++), cellInfo.getJsonObject());
                                }
                            }

                            // Empty groups and an empty CellList are left out instead of being
                            // written as empty objects.
                            if (jServers.length() > 0) {
                                jCellList.put("Servers", jServers);
                            }
                            if (jNeighbors.length() > 0) {
                                jCellList.put("Neighbours", jNeighbors);
                            }

                            if (jCellList.length() > 0) {
                                jSim.put("CellList", jCellList);
                            }

                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    // Reset after output, also when the loop above ended in an exception.
                    this.lastUpdate = -1;
                }
                break;
            default:
                if (!isEnabled()) {
                    EDebug.l("PacketTrafficAndQualityModule::getJsonResult: INVALID result");
                } else {

                    System.currentTimeMillis();

                    try {
                        for (Integer subId : resultsBySubId.keySet()) {
                            // The cast throws if a block for this SIM is not PacketStats; the
                            // catch below logs it and stops the loop.
                            PacketStats block = (PacketStats) resultsBySubId.get(subId);
                            if (block == null)
                                continue;

                            if (!pJson.has("subId_" + subId))
                                pJson.put("subId_" + subId, new JSONObject());

                            JSONObject jSim = (JSONObject) pJson.get("subId_" + subId);

                            // Each counter is written only when non-zero, so a missing key means
                            // zero; a SIM whose counters are all zero still gets an empty
                            // subId_<id> object.
                            if (block.dlMipExcel != 0)
                                jSim.put("DL_MIP_Excel", block.dlMipExcel);

                            if (block.dlMipGood != 0)
                                jSim.put("DL_MIP_Good", block.dlMipGood);

                            if (block.dlMipMod != 0)
                                jSim.put("DL_MIP_Mod", block.dlMipMod);

                            if (block.dlMipPoor != 0)
                                jSim.put("DL_MIP_Poor", block.dlMipPoor);

                            if (block.ulMipExcel != 0)
                                jSim.put("UL_MIP_Excel", block.ulMipExcel);

                            if (block.ulMipGood != 0)
                                jSim.put("UL_MIP_Good", block.ulMipGood);

                            if (block.ulMipMod != 0)
                                jSim.put("UL_MIP_Mod", block.ulMipMod);

                            if (block.ulMipPoor != 0)
                                jSim.put("UL_MIP_Poor", block.ulMipPoor);

                            if (block.psConnected != 0)
                                jSim.put("PS_Connected", block.psConnected);

                            if (block.psConnecting != 0)
                                jSim.put("PS_Connecting", block.psConnecting);

                            if (block.psDisconnected != 0)
                                jSim.put("PS_Disconnected", block.psDisconnected);

                            if (block.psSuspended != 0)
                                jSim.put("PS_Suspended", block.psSuspended);

                            if (block.psUnknown != 0)
                                jSim.put("PS_Unknown", block.psUnknown);

                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    // Reset after output, even when the loop ended in an exception.
                    this.lastUpdate = -1;
                }
        }
    }

    /* ================================================================================================================= */

    public SignalModule(Context pContext, int pMode) {
        // Assigned first because the branch below depends on it; the two branches differ only in
        // creating gson.
        mode = pMode;

        if (mode != 1) {
            lastLocation = null;
            lastUpdate = -1L;

            resultsBySubId = new HashMap<>();
            // getApplicationContext is called on pContext, so a null pContext throws
            // NullPointerException here.
            context = pContext.getApplicationContext();

            gson = new Gson();

            finish();
        } else {
            this.lastLocation = null;
            this.lastUpdate = -1L;

            resultsBySubId = new HashMap<>();
            context = pContext.getApplicationContext();

            finish();
        }
    }

    /* NVM ======================================================================================================== */

    public static void fillCellInfo(CellInfoRecord pEntry, PCellInfo pCellInfo) {
        // Each merge counts one more sighting, whether the target is a fresh PCellInfo or an
        // existing entry matched in collectCells.
        pCellInfo.incrementVis();

        // Integer.MAX_VALUE marks an int field the scan did not fill, and null marks an absent
        // boxed field; only present values are passed on, so a missing reading never reaches a
        // setter.
        if (pEntry.lac != Integer.MAX_VALUE)
            pCellInfo.setLAC(pEntry.lac);

        if (pEntry.mcc != Integer.MAX_VALUE)
            pCellInfo.setMCC(pEntry.mcc);

        if (pEntry.mnc != Integer.MAX_VALUE)
            pCellInfo.setMNC(pEntry.mnc);

        if (pEntry.tac != Integer.MAX_VALUE)
            pCellInfo.setTAC(pEntry.tac);


        // String MCC and MNC come from the NR and TD-SCDMA branches, which read getMccString and
        // getMncString instead of the int getters.
        if (pEntry.nrPci != null)
            pCellInfo.setNrPci(pEntry.nrPci);


        if (pEntry.mccStr != null)
            pCellInfo.setMCCStr(pEntry.mccStr);
        if (pEntry.mncStr != null)
            pCellInfo.setMNCStr(pEntry.mncStr);


        // The three connection flags each raise their own counter, so one scan can add to
        // primary-serving, secondary-serving and connected counts together.
        if (pEntry.isPrimaryServing)
            pCellInfo.incrementPrimaryServingConn();

        if (pEntry.isSecondaryServing)
            pCellInfo.incrementSecondaryServingConn();

        if (pEntry.isRegistered)
            pCellInfo.incrementConnected();

        // collectCells fills each signal field only after its range check returned non-null, so
        // every value passed by the put calls below has already been checked.
        if (pEntry.gsmRssi != Integer.MAX_VALUE)
            pCellInfo.putGsmRssi(pEntry.gsmRssi);

        if (pEntry.nrSsRsrp != null)
            pCellInfo.putNrSsRsrp(pEntry.nrSsRsrp);

        if (pEntry.nrCsiRsrp != null)
            pCellInfo.putNrCsiRsrp(pEntry.nrCsiRsrp);

        if (pEntry.tdscdmaRscp != null)
            pCellInfo.putTdscdmaRsrp(pEntry.tdscdmaRscp);

        if (pEntry.tdscdmaLevel != null)
            pCellInfo.putTdscdmaLevel(pEntry.tdscdmaLevel);

        if (pEntry.gsmBer != null)
            pCellInfo.putGsmBer(pEntry.gsmBer);

        if (pEntry.gsmLevel != null)
            pCellInfo.putGsmLevel(pEntry.gsmLevel);

        if (pEntry.gsmTimingAdvance != null)
            pCellInfo.putGsmTimingAdvance(pEntry.gsmTimingAdvance);

        if (pEntry.cdmaDbm != null)
            pCellInfo.putCdmaDbm(pEntry.cdmaDbm);

        if (pEntry.cdmaEcio != null)
            pCellInfo.putCdmaEcio(pEntry.cdmaEcio);

        if (pEntry.evdoSnr != null)
            pCellInfo.putEvdoSnr(pEntry.evdoSnr);

        if (pEntry.cdmaLevel != null)
            pCellInfo.putCdmaLevel(pEntry.cdmaLevel);

        if (pEntry.lteRsrp != null)
            pCellInfo.putLteRsrp(pEntry.lteRsrp);

        if (pEntry.lteRsrq != null)
            pCellInfo.putLteRsrq(pEntry.lteRsrq);

        if (pEntry.lteRssnr != null)
            pCellInfo.putLteRssnr(pEntry.lteRssnr);

        if (pEntry.lteCqi != null)
            pCellInfo.putLteCqi(pEntry.lteCqi);

        if (pEntry.lteRssi != null)
            pCellInfo.putLteRssi(pEntry.lteRssi);

        if (pEntry.lteLevel != null)
            pCellInfo.putLteLevel(pEntry.lteLevel);

        if (pEntry.lteTimingAdvance != null)
            pCellInfo.putLteTimingAdvance(pEntry.lteTimingAdvance);

        if (pEntry.wcdmaRscp != null)
            pCellInfo.putWcdmaRscp(pEntry.wcdmaRscp);

        if (pEntry.nrSsSinr != null)
            pCellInfo.putNrSsSinr(pEntry.nrSsSinr);

        if (pEntry.nrSsRsrq != null)
            pCellInfo.putNrSsRsrq(pEntry.nrSsRsrq);

        if (pEntry.nrCsiSinr != null)
            pCellInfo.putNrCsiSinr(pEntry.nrCsiSinr);

        if (pEntry.nrCsiRsrq != null)
            pCellInfo.putNrCsiRsrq(pEntry.nrCsiRsrq);

        if (pEntry.nrLevel != null)
            pCellInfo.putNrLevel(pEntry.nrLevel);


        // These secondary identifiers are the same ones the skip test in collectCells looks at
        // when cellId is missing.
        if (pEntry.gsmBsic != null)
            pCellInfo.setGSMBsic(pEntry.gsmBsic);

        if (pEntry.ltePci != null)
            pCellInfo.setLTEPci(pEntry.ltePci);

        if (pEntry.cdmaNetworkId != null)
            pCellInfo.setCdmaNetworkId(pEntry.cdmaNetworkId);

        if (pEntry.cdmaSystemId != null)
            pCellInfo.setCdmaSystemId(pEntry.cdmaSystemId);

        if (pEntry.wcdmaPsc != null)
            pCellInfo.setWcdmaPsc(pEntry.wcdmaPsc);

        if (pEntry.tdscdmaCpid != null)
            pCellInfo.setTdscdmaCpid(pEntry.tdscdmaCpid);
    }

    /**
     * Converts the cell list of one PState into pData.entries, merging cells already present;
     * entries persist across calls, while pData.result is rebuilt each call and filled only in the
     * test app. A Throwable ends processing of the remaining cells but keeps entries merged so
     * far.
     */
    public static void collectCells(SignalModule pWorker, JsonBlockData pData, PState pState) {

        try {
            // A new object on every call, so the debug output shows only this scan.
            pData.result = new JSONObject();

            final List<CellInfo> pCellInfoList = pState.tCellInfoList;
            // A null or empty list leaves entries untouched and sends no broadcast.
            if (pCellInfoList == null || pCellInfoList.isEmpty()) {
                EDebug.l("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }

            // Row key for debug output only; it advances for every cell, skipped ones included, so
            // keys run 0, 1, 2 in list order.
            int index = 0;

            for (CellInfo cellInfo : pCellInfoList) {

                // A fresh record per cell; fields its branch does not set keep the record's
                // defaults.
                CellInfoRecord tmpEntry = new CellInfoRecord();

                // getCellConnectionStatus needs API 28; on older devices both serving flags keep
                // their defaults and only isRegistered comes from the scan.
                if (Build.VERSION.SDK_INT >= 28) {
                    tmpEntry.isPrimaryServing = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING;
                    tmpEntry.isSecondaryServing = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING;
                }

                tmpEntry.isRegistered = cellInfo.isRegistered();

                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    tmpEntry.arfcn = identity.getArfcn();
                    tmpEntry.gsmBsic = identity.getBsic();

                    CellSignalStrengthGsm signal = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    tmpEntry.lac = identity.getLac();
                    tmpEntry.mcc = identity.getMcc();
                    tmpEntry.mnc = identity.getMnc();
                    tmpEntry.rat = "Gsm";
                    tmpEntry.cellId = identity.getCid();
                    // A dBm value that passes the range check wins; otherwise the ASU level is
                    // converted by decodeGainCode, and if neither passes, gsmRssi is not set.
                    if (BradaNiaUtils.validateRssiRange(signal.getDbm()) != null)
                        tmpEntry.gsmRssi = signal.getDbm();
                    else if (BradaNiaUtils.decodeGainCode(signal.getAsuLevel()) != null)
                        tmpEntry.gsmRssi = BradaNiaUtils.decodeGainCode(signal.getAsuLevel());

                    // getBitErrorRate needs API 29, so older devices never report a bit error
                    // rate.
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (BradaNiaUtils.validateLevel0To7(signal.getBitErrorRate()) != null)
                            tmpEntry.gsmBer = signal.getBitErrorRate();
                    }
                    if (BradaNiaUtils.validateLevel0To4Alt(signal.getLevel()) != null)
                        tmpEntry.gsmLevel = signal.getLevel();
                    if (BradaNiaUtils.validateRange0To219(signal.getTimingAdvance()) != null)
                        tmpEntry.gsmTimingAdvance = signal.getTimingAdvance();

                } else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
                    tmpEntry.arfcn = identity.getEarfcn();
                    CellSignalStrengthLte signal = ((CellInfoLte) cellInfo).getCellSignalStrength();
                    tmpEntry.tac = identity.getTac();
                    tmpEntry.mcc = identity.getMcc();
                    tmpEntry.mnc = identity.getMnc();
                    tmpEntry.rat = "Lte";
                    tmpEntry.cellId = identity.getCi();
                    tmpEntry.ltePci = identity.getPci();

                    // RSRP falls back to a conversion of the ASU level when the direct value fails
                    // its range check.
                    if ((SdkUtils.boxIfNeg140ToNeg44(signal.getRsrp())) != null) {
                        tmpEntry.lteRsrp = signal.getRsrp();
                    } else if (SdkUtils.convertCode0To97(signal.getAsuLevel()) != null) {
                        tmpEntry.lteRsrp = SdkUtils.convertCode0To97(signal.getAsuLevel());
                    }
                    if (SdkUtils.boxIfNeg20ToNeg3(signal.getRsrq()) != null)
                        tmpEntry.lteRsrq = signal.getRsrq();
                    // The raw value is divided by 10 with integer division both for the check and
                    // for the stored value, e.g. 125 becomes 12 and -7 becomes 0.
                    if (SdkUtils.boxIfNeg10To40(signal.getRssnr() / 10) != null)
                        tmpEntry.lteRssnr = signal.getRssnr() / 10;
                    if (SdkUtils.boxIf0To15(signal.getCqi()) != null)
                        tmpEntry.lteCqi = signal.getCqi();
                    // getRssi on LTE needs API 29.
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (SdkUtils.boxIfNeg113ToNeg51(signal.getRssi()) != null)
                            tmpEntry.lteRssi = signal.getRssi();
                    }
                    if (SdkUtils.boxIfOrdinal0To4(signal.getLevel()) != null)
                        tmpEntry.lteLevel = signal.getLevel();
                    if (SdkUtils.boxIf0To1282(signal.getTimingAdvance()) != null)
                        tmpEntry.lteTimingAdvance = signal.getTimingAdvance();

                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    tmpEntry.arfcn = identity.getUarfcn();
                    CellSignalStrengthWcdma signal = ((CellInfoWcdma) cellInfo).getCellSignalStrength();

                    tmpEntry.lac = identity.getLac();
                    tmpEntry.mcc = identity.getMcc();
                    tmpEntry.mnc = identity.getMnc();
                    tmpEntry.rat = "Wcdma";
                    tmpEntry.cellId = identity.getCid();
                    tmpEntry.wcdmaPsc = identity.getPsc();

                    // RSCP uses getDbm when it is in range and otherwise a mapping of the ASU
                    // level.
                    if (SdkUtils.boxIfNeg120ToNeg24(signal.getDbm()) != null) {
                        tmpEntry.wcdmaRscp = signal.getDbm();
                    } else if (SdkUtils.mapRange0To96(signal.getAsuLevel()) != null) {
                        tmpEntry.wcdmaRscp = SdkUtils.mapRange0To96(signal.getAsuLevel());
                    }

                } else if (cellInfo instanceof CellInfoCdma) {

                    // CDMA sets no ARFCN or MCC/MNC; the base station id becomes cellId, and the
                    // network and system ids serve as backup identity in the skip test.
                    CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();
                    tmpEntry.rat = "Cdma";
                    CellSignalStrengthCdma signal = ((CellInfoCdma) cellInfo).getCellSignalStrength();

                    //Identity
                    tmpEntry.cellId = identity.getBasestationId();
                    tmpEntry.cdmaNetworkId = identity.getNetworkId();
                    tmpEntry.cdmaSystemId = identity.getSystemId();

                    //Signal
                    if (LocationUtils.validateCdmaDbm(signal.getCdmaDbm()) != null)
                        tmpEntry.cdmaDbm = signal.getCdmaDbm();
                    else if (LocationUtils.validateCdmaDbm(signal.getEvdoDbm()) != null)
                        tmpEntry.cdmaDbm = signal.getEvdoDbm();
                    else if (LocationUtils.validateCdmaDbm(signal.getDbm()) != null)
                        tmpEntry.cdmaDbm = signal.getDbm();

                    // Like the dBm chain above, the CDMA Ec/Io value is tried first and the EV-DO
                    // one second; nothing is stored when both fail.
                    if (LocationUtils.validateCdmaEcio(signal.getCdmaEcio()) != null)
                        tmpEntry.cdmaEcio = signal.getCdmaEcio();
                    else if (LocationUtils.validateCdmaEcio(signal.getEvdoEcio()) != null)
                        tmpEntry.cdmaEcio = signal.getEvdoEcio();

                    if (LocationUtils.validateEvdoSnr(signal.getEvdoSnr()) != null)
                        tmpEntry.evdoSnr = signal.getEvdoSnr();

                    if (LocationUtils.validateCdmaLevel(signal.getLevel()) != null)
                        tmpEntry.cdmaLevel = signal.getLevel();

                } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
                    // getCellIdentity here returns the base CellIdentity type, hence the
                    // instanceof check; when it fails, the record keeps only the connection flags
                    // set above.
                    CellIdentity identity = ((CellInfoNr) cellInfo).getCellIdentity();
                    if (identity instanceof CellIdentityNr) {
                        tmpEntry.arfcn = ((CellIdentityNr) identity).getNrarfcn();
                        tmpEntry.tac = ((CellIdentityNr) identity).getTac();
                        tmpEntry.mccStr = ((CellIdentityNr) identity).getMccString();
                        tmpEntry.mncStr = ((CellIdentityNr) identity).getMncString();
                        tmpEntry.rat = "Nr";
                        CellSignalStrengthNr signal = (CellSignalStrengthNr) (((CellInfoNr) cellInfo).getCellSignalStrength());

                        // getNci returns a long; its unavailable marker is mapped to
                        // Integer.MAX_VALUE so the skip test sees the same absent value as for
                        // other RATs.
                        tmpEntry.cellId = ((CellIdentityNr) identity).getNci() == CellInfo.UNAVAILABLE_LONG ? Integer.MAX_VALUE : ((CellIdentityNr) identity).getNci();
                        tmpEntry.nrPci = ((CellIdentityNr) identity).getPci();

                        if (LocationUtils.validateNrSsSinr(signal.getSsSinr()) != null)
                            tmpEntry.nrSsSinr = signal.getSsSinr();
                        if (LocationUtils.validateNrSsRsrq(signal.getSsRsrq()) != null)
                            tmpEntry.nrSsRsrq = signal.getSsRsrq();

                        // SS-RSRP falls back to getDbm; CSI-RSRP below reuses the same range check
                        // but has no fallback.
                        if (LocationUtils.validateNrRsrp(signal.getSsRsrp()) != null)
                            tmpEntry.nrSsRsrp = signal.getSsRsrp();
                        else if (LocationUtils.validateNrRsrp(signal.getDbm()) != null)
                            tmpEntry.nrSsRsrp = signal.getDbm();

                        if (LocationUtils.validateNrCsiSinr(signal.getCsiSinr()) != null)
                            tmpEntry.nrCsiSinr = signal.getCsiSinr();
                        if (LocationUtils.validateNrCsiRsrq(signal.getCsiRsrq()) != null)
                            tmpEntry.nrCsiRsrq = signal.getCsiRsrq();

                        if (LocationUtils.validateNrRsrp(signal.getCsiRsrp()) != null)
                            tmpEntry.nrCsiRsrp = signal.getCsiRsrp();

                        if (LocationUtils.validateNrLevel(signal.getLevel()) != null)
                            tmpEntry.nrLevel = signal.getLevel();
                    }
                } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoTdscdma) {
                    // TD-SCDMA, like NR, is read only on API 29 or later; on older devices such
                    // cells leave the record without this branch's fields.
                    CellIdentityTdscdma identity = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                    tmpEntry.arfcn = identity.getUarfcn();
                    tmpEntry.lac = identity.getLac();
                    tmpEntry.mccStr = identity.getMccString();
                    tmpEntry.mncStr = identity.getMncString();
                    tmpEntry.rat = "Tdscdma";
                    CellSignalStrengthTdscdma signal = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();

                    tmpEntry.cellId = identity.getCid();
                    tmpEntry.tdscdmaCpid = identity.getCpid();

                    // RSCP falls back to getDbm when the direct value fails the check.
                    if (BradaNiaUtils.validateRssiDbm(signal.getRscp()) != null)
                        tmpEntry.tdscdmaRscp = signal.getRscp();
                    else if (BradaNiaUtils.validateRssiDbm(signal.getDbm()) != null)
                        tmpEntry.tdscdmaRscp = signal.getDbm();

                    if (BradaNiaUtils.validateLevel0To4(signal.getLevel()) != null)
                        tmpEntry.tdscdmaLevel = signal.getLevel();

                }

                // cells without any usable identity stay out of the visibility list
                boolean skip =

                        tmpEntry.cellId == Integer.MAX_VALUE
                                && (tmpEntry.tdscdmaCpid == null || tmpEntry.tdscdmaCpid == Integer.MAX_VALUE)
                                && (tmpEntry.nrPci == null || tmpEntry.nrPci == Integer.MAX_VALUE)
                                && (tmpEntry.gsmBsic == null || tmpEntry.gsmBsic == Integer.MAX_VALUE)
                                && (tmpEntry.cdmaNetworkId == null || tmpEntry.cdmaNetworkId == Integer.MAX_VALUE)
                                && (tmpEntry.cdmaSystemId == null || tmpEntry.cdmaSystemId == Integer.MAX_VALUE)
                                && (tmpEntry.ltePci == null || tmpEntry.ltePci == Integer.MAX_VALUE)
                                && (tmpEntry.wcdmaPsc == null || tmpEntry.wcdmaPsc == Integer.MAX_VALUE)

                                || tmpEntry.cellId == -1 || tmpEntry.rat.isEmpty();

                // Because && binds tighter than ||, a cell is skipped when cellId and every
                // secondary identifier are absent, or when cellId is -1, or when rat is empty.
                // Example: an LTE cell with cellId MAX_VALUE but ltePci 301 is kept, while any
                // cell with cellId -1 is dropped even if it has a valid PCI.
                if (!skip) {
                    // The new object is built and filled first; on a match the record is merged
                    // into the existing entry instead and this object is dropped, so a cell seen
                    // in three scans yields one entry whose sighting count was incremented three
                    // times.
                    PCellInfo uCellInfo = new PCellInfo(tmpEntry.cellId, tmpEntry.rat, tmpEntry.arfcn);
                    fillCellInfo(tmpEntry, uCellInfo);
                    boolean found = false;
                    // Linear search, so each cell costs one pass over the entries collected so
                    // far.
                    for (PCellInfo c : pData.entries) {
                        if (c.isEqual(uCellInfo)) {
                            fillCellInfo(tmpEntry, c);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        pData.entries.add(uCellInfo);
                    }
                }

                // Test app only: every cell, skipped or not, is also written to result as a
                // separate PCellInfo that holds just this scan's values.
                if (NetworkUtils.isProbeApiTestApp(pWorker.context)) {
                    PCellInfo debugCellInfo = new PCellInfo(tmpEntry.cellId, tmpEntry.rat, tmpEntry.arfcn);
                    fillCellInfo(tmpEntry, debugCellInfo);
                    pData.result.put(String.valueOf(index++), debugCellInfo.getJsonObject());
                }
            }

            // Sends this scan's rows tagged NVM with the subscription id, including rows for cells
            // that were skipped above.
            if (NetworkUtils.isProbeApiTestApp(pWorker.context)) {
                Bundle b = new Bundle();
                b.putString("state", "NVM");
                b.putString("data", pData.result.toString());
                b.putInt("subId", pState.subscriptionId);
                NetworkUtils.sendStateBroadcast(pWorker.context.getApplicationContext(), b);
            }

        } catch (Throwable pE) {
            // Throwable is caught, not only Exception, so errors from the telephony calls are
            // logged instead of propagating to the caller.
            EDebug.l(pE);
        }
    }
}
