/*
 * Gathers per-subscription radio statistics for one of six measurement kinds, chosen by the
 * integer given to the constructor, and merges them into a shared JSON report. Callers pass
 * phone-state snapshots to startCollecting, which copies the location and posts work to a worker
 * HandlerThread created on demand; for the signal-strength kind that work is collectStates, and
 * for the other kinds it is a TaskRunner that is given this module. Results stay in subIdStats,
 * keyed by subscription id, until fillJson writes them under "subId_<id>" objects; fillJson only
 * restarts the timing marker, and finish empties the map. The methods here that read or change the
 * map are synchronized on the module, reset stops the worker thread, and the two static helpers
 * update histograms and handover counters in objects passed to them.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import passive.measure.PassiveModule;
import passive.measure.PhoneUtils;
import app.tasks2.TaskRunner;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * One class serves all six kinds. Each public method switches on moduleType, and the branches
 * differ in log text, thread name, task code, whether a location is required and which stats class
 * they read.
 */
public final class CellStateModule implements PassiveModule {
    /**
     * Application context kept by the constructor; collectStates uses it for the Wi-Fi check, and
     * putSignalStrengthJson uses it to read the geofence configuration.
     */
    public final Context context;
    /**
     * Raw map from subscription id to that subscription's stats object, whose class depends on
     * moduleType. fillJson casts the values to NetworkCounters, AccessNetworkStats, HandoverStats,
     * CounterBlockData or SparseCounterBlockData for kinds 0 to 4, and collectStates stores
     * CellInfoBlockData for the default kind. A value of another class makes the cast throw, and
     * fillJson's catch logs it.
     */
    public final HashMap subIdStats;
    /**
     * Copy of the latest non-null location passed to startCollecting; nothing in this class sets
     * it back to null after construction. isEnabled requires it for the coverage,
     * dominating-networks, mobility and poor-dominance kinds.
     */
    public Location lastLocation;
    /**
     * Start of the current collection window, with -1 meaning not started. collectStates sets it
     * on the first batch after construction, finish, or a fillJson call that passed the isEnabled
     * check. It is volatile so that a read from another thread sees the latest write.
     */
    public volatile long lastUpdateTime;
    /**
     * Thread that runs posted collection work. startCollecting creates it when it is absent and
     * replaces it when it has terminated; reset quits it and sets the field back to null.
     */
    public HandlerThread workThread;
    /**
     * Selects the kind: 0 coverage, 1 dominating networks, 2 mobility and handovers, 3 phone
     * state, 4 poor dominance, and any other value signal strength, matching the strings getName
     * returns.
     */
    public final int moduleType;

    /**
     * Every branch of the switch does the same initialisation, so the type matters only through
     * the stored field. A value outside 0 to 4 falls to default and acts as the signal-strength
     * kind.
     */
    public CellStateModule(Context context, int moduleType) {
        this.moduleType = moduleType;
        switch(this.moduleType) {
            case 0:
                lastLocation = null;
                lastUpdateTime = -1L;
                subIdStats = new HashMap();
                // Only the application context is kept, so the module does not hold on to the
                // context object the caller passed in.
                this.context = context.getApplicationContext();
                // finish runs after every final field is assigned; called earlier, it would clear
                // a subIdStats that is still null. Here it leaves an empty map and lastUpdateTime
                // at -1.
                finish();
                break;
            case 1:
                lastLocation = null;
                lastUpdateTime = -1L;
                subIdStats = new HashMap();
                this.context = context.getApplicationContext();
                finish();
                break;
            case 2:
                lastLocation = null;
                lastUpdateTime = -1L;
                subIdStats = new HashMap();
                this.context = context.getApplicationContext();
                finish();
                break;
            case 3:
                lastLocation = null;
                subIdStats = new HashMap();
                lastUpdateTime = -1L;
                this.context = context.getApplicationContext();
                finish();
                break;
            case 4:
                lastLocation = null;
                lastUpdateTime = -1L;
                subIdStats = new HashMap();
                this.context = context.getApplicationContext();
                finish();
                break;
            default:
                lastLocation = null;
                lastUpdateTime = -1L;
                subIdStats = new HashMap();
                this.context = context.getApplicationContext();
                finish();
        }

    }

    /**
     * Adds one sample to a histogram of how many neighbour cells compete with the serving cell.
     * Nothing is recorded when the serving cell or the neighbour list is null, when the serving
     * cell lacks a signal or channel, or when no neighbour competes. Keys of
     * strongerNeighborCounts are competitor counts, and values are how many calls saw that count.
     * For example, three calls that find 2, 2 and 1 competitors leave {1: 1, 2: 2}.
     */
    public static void countStrongerNeighbors(List cellInfoList, SparseIntArray strongerNeighborCounts) {
        PCellInfo servingCell = PCellInfo.getServingCellInfo(cellInfoList);
        List<PCellInfo> neighborCells = PCellInfo.getNeighborCellInfoList(cellInfoList);
        if (neighborCells != null && servingCell != null) {
            // The first metric present wins, in the order GSM RSSI, WCDMA RSCP, LTE RSRP, NR
            // SS-RSRP. A cell that reports several of them is compared on the earliest, and each
            // neighbour below is read in the same order.
            int servingSignal;
            if (servingCell.getGsmRssi() != null) {
                servingSignal = servingCell.getGsmRssi();
            } else if (servingCell.getWcdmaRscp() != null) {
                servingSignal = servingCell.getWcdmaRscp();
            } else if (servingCell.getLteRsrp() != null) {
                servingSignal = servingCell.getLteRsrp();
            } else if (servingCell.getNrSsRsrp() != null) {
                servingSignal = servingCell.getNrSsRsrp();
            } else {
                // Integer.MAX_VALUE marks a serving cell with none of the four metrics, and the
                // check below then drops the sample.
                servingSignal = Integer.MAX_VALUE;
            }

            String servingType = servingCell.getType();
            int servingChannel = servingCell.getChannelNumber();
            // Integer.MAX_VALUE also marks an unknown channel; such a sample is skipped rather
            // than matched against neighbours on that marker value.
            if (servingSignal != Integer.MAX_VALUE && servingChannel != Integer.MAX_VALUE) {
                // Neighbours on the same channel and technology that come within 5 dB of the serving cell count as competing
                servingSignal -= 5;
                int strongerCount = 0;

                // Every neighbour is examined, and the count is the number of neighbours that pass
                // all three tests: signal, channel and technology type.
                for (PCellInfo neighbor : neighborCells) {
                    // A neighbour with none of the four metrics keeps Integer.MIN_VALUE, which can
                    // never be greater than the lowered serving level, so it is never counted.
                    int neighborSignal = Integer.MIN_VALUE;
                    if (neighbor.getGsmRssi() != null) {
                        neighborSignal = neighbor.getGsmRssi();
                    } else if (neighbor.getWcdmaRscp() != null) {
                        neighborSignal = neighbor.getWcdmaRscp();
                    } else if (neighbor.getLteRsrp() != null) {
                        neighborSignal = neighbor.getLteRsrp();
                    } else if (neighbor.getNrSsRsrp() != null) {
                        neighborSignal = neighbor.getNrSsRsrp();
                    }

                    String neighborType = neighbor.getType();
                    int neighborChannel = neighbor.getChannelNumber();
                    // Worked example: a serving LTE RSRP of -100 on channel 1300 gives a threshold
                    // of -105. An LTE neighbour on 1300 at -103 counts. One at -105 does not,
                    // because the test is strict. One at -90 on another channel, or with a
                    // different type string, does not count either.
                    if (neighborSignal > servingSignal && neighborChannel == servingChannel && servingType.contentEquals(neighborType)) {
                        ++strongerCount;
                    }
                }

                // Samples with no competitor are not recorded, so the histogram never gets a key
                // of 0.
                if (strongerCount == 0) {
                    return;
                }

                // -1 serves as the missing-key default because a stored count is always at least
                // 1. The first time a count is seen it is stored as 1.
                if (strongerNeighborCounts.get(strongerCount, -1) == -1) {
                    strongerNeighborCounts.put(strongerCount, 1);
                    return;
                }

                // get without a default would return 0 for a missing key, but the branch above has
                // already handled that case, so this line only ever increments an existing entry.
                strongerNeighborCounts.put(strongerCount, strongerNeighborCounts.get(strongerCount) + 1);
            }
        }
    }

    /**
     * Updates stats from one phone-state snapshot by comparing the current network type, channel
     * and cell id with the values the previous call left in stats, then stores the current ones as
     * the new previous values. Calls for one subscription must therefore come in snapshot order.
     * The same HandoverStats must be reused across calls, or every comparison starts from scratch.
     */
    public static void updateMobilityCounters(CellStateModule module, HandoverStats stats, PState state) {
        // tCallState and tDataState are preferred. Integer.MAX_VALUE there means unknown and falls
        // back to lCallState and lDataConnection from the same snapshot.
        stats.networkType = state.tNetworkType;
        stats.callState = state.tCallState;
        if (stats.callState == Integer.MAX_VALUE) {
            stats.callState = state.lCallState;
        }

        stats.dataState = state.tDataState;
        if (stats.dataState == Integer.MAX_VALUE) {
            stats.dataState = state.lDataConnection;
        }

        // When PhoneUtils reports no voice subscription (null), the call state is kept as read.
        PhoneUtils.getInstance();
        Integer voiceSubscriptionId = PhoneUtils.getCallSubId();
        // A call on another subscription does not count as a call on this one
        if (voiceSubscriptionId != null && voiceSubscriptionId != state.subscriptionId && stats.callState == 2) {
            stats.callState = 0;
        }

        // The snapshot is ignored completely, including the update of the previous values, unless
        // network type, call state and data state are all known. The next complete snapshot is
        // then compared with the last complete one.
        if (stats.dataState != Integer.MAX_VALUE && stats.networkType != Integer.MAX_VALUE && stats.callState != Integer.MAX_VALUE) {
            // Voice counters below need callState != 0 and dataState != 2, and data counters need
            // callState == 0 and dataState == 2. A snapshot with a call and dataState 2 therefore
            // adds to neither group. Intra-frequency counters also need a known, changed cell id
            // (-1 means unknown) and an unchanged network type.
            stats.cellId = state.tCellID;
            stats.channelNumber = state.tChNumber;
            // For 2G only the cell id is compared. The channel is not checked, so a GSM cell
            // change onto another channel still counts here.
            if (stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.callState != 0 && stats.dataState != 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is2G(stats.networkType)) {
                ++stats.voiceIntraFreqHoGsm;
            }

            // The 3G and LTE intra-frequency counters also need both channels known, with
            // Integer.MAX_VALUE meaning unknown, and equal.
            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber == stats.channelNumber && stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.callState != 0 && stats.dataState != 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is3G(stats.networkType)) {
                ++stats.voiceIntraFreqHo3g;
            }

            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber == stats.channelNumber && stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.callState != 0 && stats.dataState != 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is4G(stats.networkType)) {
                ++stats.voiceIntraFreqHoLte;
            }

            // Data intra-frequency counting mirrors the voice version, again without a channel
            // test for 2G.
            if (stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.previousNetworkType == stats.networkType && NetworkUtils.is2G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataIntraFreqHoGsm;
            }

            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber == stats.channelNumber && stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.callState == 0 && stats.dataState == 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is3G(stats.networkType)) {
                ++stats.dataIntraFreqHo3g;
            }

            // Example: previous LTE cell 10 on channel 1300, now LTE cell 11 on channel 1300 with
            // callState 0 and dataState 2. This adds one to dataIntraFreqHoLte and to no other
            // counter.
            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber == stats.channelNumber && stats.previousCellId != -1 && stats.cellId != -1 && stats.cellId != stats.previousCellId && stats.callState == 0 && stats.dataState == 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is4G(stats.networkType)) {
                ++stats.dataIntraFreqHoLte;
            }

            // Inter-frequency counters need both channels known and different and the network type
            // unchanged. The cell id is not compared, and there is no 2G variant.
            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber != stats.channelNumber && stats.callState != 0 && stats.dataState != 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is3G(stats.networkType)) {
                ++stats.voiceInterFreqHo3g;
            }

            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber != stats.channelNumber && stats.callState != 0 && stats.dataState != 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is4G(stats.networkType)) {
                ++stats.voiceInterFreqHoLte;
            }

            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber != stats.channelNumber && stats.callState == 0 && stats.dataState == 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is3G(stats.networkType)) {
                ++stats.dataInterFreqHo3g;
            }

            if (stats.previousChannelNumber != Integer.MAX_VALUE && stats.channelNumber != Integer.MAX_VALUE && stats.previousChannelNumber != stats.channelNumber && stats.callState == 0 && stats.dataState == 2 && stats.previousNetworkType == stats.networkType && NetworkUtils.is4G(stats.networkType)) {
                ++stats.dataInterFreqHoLte;
            }

            // Inter-RAT counters look only at the generations of the previous and current network
            // types plus the voice or data condition; channel and cell id play no part.
            if (NetworkUtils.is2G(stats.previousNetworkType) && NetworkUtils.is3G(stats.networkType) && stats.callState != 0 && stats.dataState != 2) {
                ++stats.voiceInterRatHo2g3g;
            }

            if (NetworkUtils.is2G(stats.networkType) && NetworkUtils.is3G(stats.previousNetworkType) && stats.callState != 0 && stats.dataState != 2) {
                ++stats.voiceInterRatHo3g2g;
            }

            // During a call, 4G-to-2G and 4G-to-3G moves are counted only as SRVCC, because every
            // other voice counter needs either an unchanged type or a 2G or 3G previous type.
            if (NetworkUtils.is4G(stats.previousNetworkType) && NetworkUtils.is2G(stats.networkType) && stats.callState != 0 && stats.dataState != 2) {
                ++stats.srvcc4g2g;
            }

            if (NetworkUtils.is4G(stats.previousNetworkType) && NetworkUtils.is3G(stats.networkType) && stats.callState != 0 && stats.dataState != 2) {
                ++stats.srvcc4g3g;
            }

            // Data moves in every direction between 2G, 3G and 4G have a counter. For voice, only
            // 2G-to-3G, 3G-to-2G and the two SRVCC cases are counted, so voice moves into 4G add
            // nothing.
            if (NetworkUtils.is2G(stats.previousNetworkType) && NetworkUtils.is3G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo2g3g;
            }

            if (NetworkUtils.is2G(stats.previousNetworkType) && NetworkUtils.is4G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo2g4g;
            }

            if (NetworkUtils.is3G(stats.previousNetworkType) && NetworkUtils.is2G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo3g2g;
            }

            if (NetworkUtils.is4G(stats.networkType) && NetworkUtils.is3G(stats.previousNetworkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo3g4g;
            }

            if (NetworkUtils.is4G(stats.previousNetworkType) && NetworkUtils.is2G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo4g2g;
            }

            if (NetworkUtils.is4G(stats.previousNetworkType) && NetworkUtils.is3G(stats.networkType) && stats.callState == 0 && stats.dataState == 2) {
                ++stats.dataInterRatHo4g3g;
            }

            // The network type is always carried forward, but channel and cell id only when known.
            // An unknown reading in between therefore does not hide a change: the sequence cell
            // 10, unknown, cell 11 is still compared as 11 against 10 and counted.
            stats.previousNetworkType = stats.networkType;
            if (stats.channelNumber != Integer.MAX_VALUE) {
                stats.previousChannelNumber = stats.channelNumber;
            }

            if (stats.cellId != -1) {
                stats.previousCellId = stats.cellId;
            }

        }
    }

    // A result is valid once any subscription holds data; all modules but PhoneState and SignalStrength also need a location
    @Override
    public synchronized boolean isEnabled() {
        // Every branch scans the map until it finds an entry that is non-null and reports data. An
        // empty map, or one without such an entry, gives false. Each value must be a BlockData, or
        // the cast throws, and this method does not catch that.
        boolean result = false;
        Iterator keyIterator;
        BlockData blockData;
        Integer subId;
        switch (this.moduleType) {
            case 0:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = this.lastLocation != null;
                        break;
                    }
                }
                return result;
            case 1:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = this.lastLocation != null;
                        break;
                    }
                }
                return result;
            case 2:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = this.lastLocation != null;
                        break;
                    }
                }
                return result;
            case 3:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = true;
                        break;
                    }
                }
                return result;
            case 4:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = this.lastLocation != null;
                        break;
                    }
                }
                return result;
            default:
                keyIterator = this.subIdStats.keySet().iterator();

                while(keyIterator.hasNext()) {
                    subId = (Integer)keyIterator.next();
                    blockData = (BlockData)this.subIdStats.get(subId);
                    if (blockData != null && blockData.hasData()) {
                        result = true;
                        break;
                    }
                }
                return result;
        }

    }

    /**
     * Returns the kind's name. startCollecting uses the same strings as worker thread names, so
     * thread names identify the kind.
     */
    @Override
    public String getName() {
        switch (this.moduleType) {
            case 0:
                return "Coverage";
            case 1:
                return "DominatingNetworks";
            case 2:
                return "MobilityAndHOs";
            case 3: return "PhoneState";
            case 4: return "PoorDominance";
            default: return "SignalStrength";
        }

    }

    /**
     * Discards all collected statistics and marks the window as not started. Unlike fillJson it
     * empties subIdStats. It leaves lastLocation and the worker thread as they are, so collection
     * can continue straight after.
     */
    @Override
    public synchronized void finish() {
        switch (this.moduleType) {
            case 0:
                this.lastUpdateTime = -1L;
                this.subIdStats.clear();
                break;
            case 1:
                this.lastUpdateTime = -1L;
                this.subIdStats.clear();
                break;
            case 2:
                this.lastUpdateTime = -1L;
                this.subIdStats.clear();
                break;
            case 3:
                // Same two steps as the other branches in the reverse order, with the same effect.
                this.subIdStats.clear();
                this.lastUpdateTime = -1L;
                break;
            case 4:
                this.lastUpdateTime = -1L;
                this.subIdStats.clear();
                break;
            default:
                this.lastUpdateTime = -1L;
                this.subIdStats.clear();
        }

    }

    /**
     * Merges this module's results into json, with one "subId_<id>" object per subscription. An
     * object already under that key is reused, so several modules can write into the same report.
     * When isEnabled is false only a log line is produced. Collected values stay in subIdStats
     * afterwards and only lastUpdateTime is reset, so a second call without finish writes the
     * running totals again.
     */
    @Override
    public synchronized void fillJson(JSONObject json) {
        switch (this.moduleType) {
            case 0:
                if (!this.isEnabled()) {
                    EDebug.l("CoverageModule::getJsonResult: INVALID result");
                } else {
                    System.currentTimeMillis();

                    try {
                        // collectStates and finish, which change the map, are synchronized on this
                        // module as well, so they cannot alter the key set while this loop runs.
                        for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                            NetworkCounters counters = (NetworkCounters)this.subIdStats.get(subId);
                            if (counters == null) {
                                continue;
                            }

                            // The per-subscription object is created before any counter is
                            // checked, so a subscription whose counters are all zero still appears
                            // as an empty object. If another writer stored a non-JSONObject under
                            // that key, the cast below throws and the remaining subscriptions are
                            // skipped.
                            if (!json.has("subId_" + subId)) {
                                json.put("subId_" + subId, new JSONObject());
                            }

                            JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                            // Counters equal to 0 are left out, so a missing key means zero. The
                            // key each field goes to is fixed only by these lines; for example,
                            // gsmCount is written as out_of_serv_state_num and wcdmaCount as
                            // emerg_only_state_tim. Renaming a field does not change the report,
                            // but changing a key does.
                            if (counters.gsmCount != 0) {
                                subIdJson.put("out_of_serv_state_num", counters.gsmCount);
                            }

                            if (counters.wcdmaCount != 0) {
                                subIdJson.put("emerg_only_state_tim", counters.wcdmaCount);
                            }

                            if (counters.lteCount != 0) {
                                subIdJson.put("in_serv_state_tim", counters.lteCount);
                            }

                            if (counters.nrCount != 0) {
                                subIdJson.put("out_of_serv_state_tim", counters.nrCount);
                            }

                            if (counters.fiveGCount != 0) {
                                subIdJson.put("power_off_state_tim", counters.fiveGCount);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    // Also reached after a caught exception, so a partly written report still
                    // restarts the window. The map itself is not cleared here.
                    this.lastUpdateTime = -1L;
                }
                break;
            case 1:
                EDebug.l("DominatingNetworksModule::getJsonResult()");
                if (!this.isEnabled()) {
                    EDebug.l("DominatingNetworksModule::getJsonResult: INVALID result");
                } else {
                    System.currentTimeMillis();

                    try {
                        for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                            AccessNetworkStats networkStats = (AccessNetworkStats)this.subIdStats.get(subId);
                            if (networkStats == null) {
                                continue;
                            }

                            if (!json.has("subId_" + subId)) {
                                json.put("subId_" + subId, new JSONObject());
                            }

                            JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                            // Twenty counters follow, each under its own access_netw_ key. Wi-Fi
                            // has only idle and data entries, while the combined voice-and-data
                            // entries cover LTE, HSPA+, HSPA, 5G, 3G and GSM.
                            if (networkStats.gsmIdle != 0) {
                                subIdJson.put("access_netw_gsm_idle", networkStats.gsmIdle);
                            }

                            if (networkStats.gsmVoice != 0) {
                                subIdJson.put("access_netw_gsm_voice", networkStats.gsmVoice);
                            }

                            if (networkStats.gsmData != 0) {
                                subIdJson.put("access_netw_gsm_data", networkStats.gsmData);
                            }

                            if (networkStats.threeGIdle != 0) {
                                subIdJson.put("access_netw_3g_idle", networkStats.threeGIdle);
                            }

                            if (networkStats.threeGVoice != 0) {
                                subIdJson.put("access_netw_3g_voice", networkStats.threeGVoice);
                            }

                            if (networkStats.threeGData != 0) {
                                subIdJson.put("access_netw_3g_data", networkStats.threeGData);
                            }

                            if (networkStats.lteIdle != 0) {
                                subIdJson.put("access_netw_lte_idle", networkStats.lteIdle);
                            }

                            if (networkStats.lteVoice != 0) {
                                subIdJson.put("access_netw_lte_voice", networkStats.lteVoice);
                            }

                            if (networkStats.lteData != 0) {
                                subIdJson.put("access_netw_lte_data", networkStats.lteData);
                            }

                            if (networkStats.wifiIdle != 0) {
                                subIdJson.put("access_netw_wifi_idle", networkStats.wifiIdle);
                            }

                            if (networkStats.wifiData != 0) {
                                subIdJson.put("access_netw_wifi_data", networkStats.wifiData);
                            }

                            if (networkStats.fiveGIdle != 0) {
                                subIdJson.put("access_netw_5g_idle", networkStats.fiveGIdle);
                            }

                            if (networkStats.fiveGVoice != 0) {
                                subIdJson.put("access_netw_5g_voice", networkStats.fiveGVoice);
                            }

                            if (networkStats.fiveGData != 0) {
                                subIdJson.put("access_netw_5g_data", networkStats.fiveGData);
                            }

                            if (networkStats.lteVoiceAndData != 0) {
                                subIdJson.put("access_netw_lte_voice_and_data", networkStats.lteVoiceAndData);
                            }

                            if (networkStats.hspapVoiceAndData != 0) {
                                subIdJson.put("access_netw_hspap_voice_and_data", networkStats.hspapVoiceAndData);
                            }

                            if (networkStats.hspaVoiceAndData != 0) {
                                subIdJson.put("access_netw_hspa_voice_and_data", networkStats.hspaVoiceAndData);
                            }

                            if (networkStats.fiveGVoiceAndData != 0) {
                                subIdJson.put("access_netw_5g_voice_and_data", networkStats.fiveGVoiceAndData);
                            }

                            if (networkStats.threeGVoiceAndData != 0) {
                                subIdJson.put("access_netw_3g_voice_and_data", networkStats.threeGVoiceAndData);
                            }

                            if (networkStats.gsmVoiceAndData != 0) {
                                subIdJson.put("access_netw_gsm_voice_and_data", networkStats.gsmVoiceAndData);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    this.lastUpdateTime = -1L;
                }
                break;
            case 2:
                EDebug.l("MobilityAndHOsModule::getJsonResult()");
                if (!this.isEnabled()) {
                    EDebug.l("MobilityAndHOsModule::getJsonResult: INVALID result");
                } else {
                    System.currentTimeMillis();

                    try {
                        for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                            HandoverStats handoverStats = (HandoverStats)this.subIdStats.get(subId);
                            if (handoverStats == null) {
                                continue;
                            }

                            if (!json.has("subId_" + subId)) {
                                json.put("subId_" + subId, new JSONObject());
                            }

                            JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                            // These are the same fields that updateMobilityCounters increments,
                            // written in the same order with HO and RAT capitalised in the key
                            // names.
                            if (handoverStats.voiceIntraFreqHoGsm != 0) {
                                subIdJson.put("voiceIntraFreqHO_gsm", handoverStats.voiceIntraFreqHoGsm);
                            }

                            if (handoverStats.voiceIntraFreqHo3g != 0) {
                                subIdJson.put("voiceIntraFreqHO_3g", handoverStats.voiceIntraFreqHo3g);
                            }

                            if (handoverStats.voiceIntraFreqHoLte != 0) {
                                subIdJson.put("voiceIntraFreqHO_lte", handoverStats.voiceIntraFreqHoLte);
                            }

                            if (handoverStats.dataIntraFreqHoGsm != 0) {
                                subIdJson.put("dataIntraFreqHO_gsm", handoverStats.dataIntraFreqHoGsm);
                            }

                            if (handoverStats.dataIntraFreqHo3g != 0) {
                                subIdJson.put("dataIntraFreqHO_3g", handoverStats.dataIntraFreqHo3g);
                            }

                            if (handoverStats.dataIntraFreqHoLte != 0) {
                                subIdJson.put("dataIntraFreqHO_lte", handoverStats.dataIntraFreqHoLte);
                            }

                            if (handoverStats.voiceInterFreqHo3g != 0) {
                                subIdJson.put("voiceInterFreqHO_3g", handoverStats.voiceInterFreqHo3g);
                            }

                            if (handoverStats.voiceInterFreqHoLte != 0) {
                                subIdJson.put("voiceInterFreqHO_lte", handoverStats.voiceInterFreqHoLte);
                            }

                            if (handoverStats.dataInterFreqHo3g != 0) {
                                subIdJson.put("dataInterFreqHO_3g", handoverStats.dataInterFreqHo3g);
                            }

                            if (handoverStats.dataInterFreqHoLte != 0) {
                                subIdJson.put("dataInterFreqHO_lte", handoverStats.dataInterFreqHoLte);
                            }

                            if (handoverStats.voiceInterRatHo2g3g != 0) {
                                subIdJson.put("voiceInterRATHO_2g3g", handoverStats.voiceInterRatHo2g3g);
                            }

                            if (handoverStats.voiceInterRatHo3g2g != 0) {
                                subIdJson.put("voiceInterRATHO_3g2g", handoverStats.voiceInterRatHo3g2g);
                            }

                            if (handoverStats.srvcc4g2g != 0) {
                                subIdJson.put("SRVCC_4g2g", handoverStats.srvcc4g2g);
                            }

                            if (handoverStats.srvcc4g3g != 0) {
                                subIdJson.put("SRVCC_4g3g", handoverStats.srvcc4g3g);
                            }

                            if (handoverStats.dataInterRatHo2g3g != 0) {
                                subIdJson.put("dataInterRATHO_2g3g", handoverStats.dataInterRatHo2g3g);
                            }

                            if (handoverStats.dataInterRatHo2g4g != 0) {
                                subIdJson.put("dataInterRATHO_2g4g", handoverStats.dataInterRatHo2g4g);
                            }

                            if (handoverStats.dataInterRatHo3g2g != 0) {
                                subIdJson.put("dataInterRATHO_3g2g", handoverStats.dataInterRatHo3g2g);
                            }

                            if (handoverStats.dataInterRatHo3g4g != 0) {
                                subIdJson.put("dataInterRATHO_3g4g", handoverStats.dataInterRatHo3g4g);
                            }

                            if (handoverStats.dataInterRatHo4g2g != 0) {
                                subIdJson.put("dataInterRATHO_4g2g", handoverStats.dataInterRatHo4g2g);
                            }

                            if (handoverStats.dataInterRatHo4g3g != 0) {
                                subIdJson.put("dataInterRATHO_4g3g", handoverStats.dataInterRatHo4g3g);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    this.lastUpdateTime = -1L;
                }
                break;
            case 3:
                EDebug.l("PhoneState::getJsonResult()");
                if (!this.isEnabled()) {
                    EDebug.l("PhoneState::getJsonResult: INVALID result");
                } else {
                    System.currentTimeMillis();

                    try {
                        for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                            CounterBlockData counters = (CounterBlockData)this.subIdStats.get(subId);
                            if (counters == null) {
                                continue;
                            }

                            if (!json.has("subId_" + subId)) {
                                json.put("subId_" + subId, new JSONObject());
                            }

                            JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                            // Reads the gsmCount, wcdmaCount, lteCount and nrCount field names
                            // used by the coverage kind, but from a CounterBlockData. It writes
                            // them as state_idle, state_call, state_session and
                            // state_call_and_session.
                            if (counters.gsmCount != 0) {
                                subIdJson.put("state_idle", counters.gsmCount);
                            }

                            if (counters.wcdmaCount != 0) {
                                subIdJson.put("state_call", counters.wcdmaCount);
                            }

                            if (counters.lteCount != 0) {
                                subIdJson.put("state_session", counters.lteCount);
                            }

                            if (counters.nrCount != 0) {
                                subIdJson.put("state_call_and_session", counters.nrCount);
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    this.lastUpdateTime = -1L;
                }
                break;
            case 4:
                EDebug.l("PoorDominanceModule::getJsonResult()");
                if (!this.isEnabled()) {
                    EDebug.l("PoorDominanceModule::getJsonResult: INVALID result");
                } else {
                    System.currentTimeMillis();

                    try {
                        for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                            SparseCounterBlockData dominanceStats = (SparseCounterBlockData)this.subIdStats.get(subId);
                            if (dominanceStats == null) {
                                continue;
                            }

                            if (!json.has("subId_" + subId)) {
                                json.put("subId_" + subId, new JSONObject());
                            }

                            JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                            // An empty SparseIntArray is left out. Otherwise
                            // NetworkUtils.sparseArrayToJson turns the whole array into the single
                            // PoorDominance value.
                            if (dominanceStats.cellCounts.size() > 0) {
                                subIdJson.put("PoorDominance", NetworkUtils.sparseArrayToJson(dominanceStats.cellCounts));
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    this.lastUpdateTime = -1L;
                }
                break;
            // The signal-strength kind has its own writer, which applies the same isEnabled gate
            // and lastUpdateTime reset.
            default:
                this.putSignalStrengthJson(json);
        }
    }

    /**
     * Stops the worker thread without touching the collected data. HandlerThread.quit drops
     * messages still queued, so batches posted but not yet run are lost, while a batch already
     * running finishes. Clearing the field makes the next startCollecting build a new thread.
     * Unlike the data methods, this one is not synchronized.
     */
    @Override
    public void reset() {
        switch (this.moduleType) {
            case 0:
                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
                break;
            case 1:
                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
                break;
            case 2:
                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
                break;
            case 3:
                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
                break;
            case 4:
                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
                break;
            default:

                if (this.workThread != null) {
                    this.workThread.quit();
                    this.workThread = null;
                }
        }

    }

    /**
     * Queues one batch of snapshots for processing on the worker thread. A null states array is
     * only logged, or silently ignored by the signal-strength kind, and the location is then not
     * stored either; an empty array still posts work. Each call creates a new Handler on the
     * worker's looper. That looper runs posted tasks one at a time in posting order, so batches
     * are processed in the order they arrive.
     */
    @Override
    public void startCollecting(Location location, PState... states) {

        switch (this.moduleType) {
            case 0:
                if (states == null) {
                    EDebug.l("@ CoverageModule::start(): pState == null");
                } else {
                    // The location is copied, so later changes made by the caller do not reach the
                    // stored one, and a null location keeps the previous copy. In this branch the
                    // copy happens before the thread check and in the others after it; both always
                    // happen before posting.
                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    // A thread removed by reset is null, and one that has ended is TERMINATED;
                    // both cases get a new HandlerThread named after the kind.
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("Coverage");
                        this.workThread.start();
                    }

                    // HandlerThread.getLooper waits until the freshly started thread has prepared
                    // its looper, so posting immediately after start works.
                    Handler handler = new Handler(this.workThread.getLooper());
                    // TaskRunner receives a code that differs by kind (21 here; 22, 23, 26 and 27
                    // in the branches below), this module and the snapshots.
                    TaskRunner task = new TaskRunner(21, this, states);
                    handler.post(task);
                }
                break;

            case 1:
                if (states == null) {
                    EDebug.l("@ DominatingNetworksModule::start(): pState == null");
                } else {
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("DominatingNetworks");
                        this.workThread.start();
                    }

                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    Handler handler = new Handler(this.workThread.getLooper());
                    TaskRunner task = new TaskRunner(22, this, states);
                    handler.post(task);
                }
                break;
            case 2:
                if (states == null) {
                    EDebug.l("@ MobilityAndHOsModule::start(): pState == null");
                } else {
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("MobilityAndHOs");
                        this.workThread.start();
                    }

                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    Handler handler = new Handler(this.workThread.getLooper());
                    TaskRunner task = new TaskRunner(23, this, states);
                    handler.post(task);
                }
                break;

            case 3:
                if (states == null) {
                    EDebug.l("@ PhoneState::start(): pState == null");
                } else {
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("PhoneState");
                        this.workThread.start();
                    }

                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    Handler handler = new Handler(this.workThread.getLooper());
                    TaskRunner task = new TaskRunner(26, this, states);
                    handler.post(task);
                }
                break;
            case 4:
                if (states == null) {
                    EDebug.l("@ PoorDominanceModule::start(): pState == null");
                } else {
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("PoorDominance");
                        this.workThread.start();
                    }

                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    Handler handler = new Handler(this.workThread.getLooper());
                    TaskRunner task = new TaskRunner(27, this, states);
                    handler.post(task);
                }
                break;
            default:
                if (states != null) {
                    if (this.workThread == null || this.workThread.getState() == Thread.State.TERMINATED) {
                        this.workThread = new HandlerThread("SignalStrength");
                        this.workThread.start();
                    }

                    if (location != null) {
                        this.lastLocation = new Location(location);
                    }

                    Handler handler = new Handler(this.workThread.getLooper());
                    // The signal-strength kind posts collectStates directly instead of a
                    // TaskRunner. The lambda captures the caller's array itself, not a copy.
                    Runnable task = () -> collectStates(states);
                    handler.post(task);
                }

        }
    }

    /**
     * Folds a batch of snapshots into one CellInfoBlockData per subscription. For each snapshot it
     * stores the raw signal-strength and service-state strings under the current time and copies
     * the newest numeric readings into the stats. It then adds one to a histogram bucket for each
     * reading that is known, meaning not Integer.MAX_VALUE. Because it is synchronized with
     * fillJson and finish, a report never sees a batch half applied.
     */
    public synchronized void collectStates(PState[] states) {
        try {
            // Only the first batch after construction, finish or a written report sets the start
            // time; later batches leave it as it is.
            if (this.lastUpdateTime == -1L) {
                this.lastUpdateTime = System.currentTimeMillis();
            }

            PState[] stateArray = states;
            int length = states.length;

            for(int index = 0; index < length; ++index) {
                PState state = stateArray[index];
                // A subscription seen for the first time, or one mapped to null, gets a new stats
                // object, so the lookup below always finds a value for this id.
                if (!this.subIdStats.containsKey(state.subscriptionId) || this.subIdStats.get(state.subscriptionId) == null) {
                    this.subIdStats.put(state.subscriptionId, new CellInfoBlockData());
                }

                CellInfoBlockData stats = (CellInfoBlockData)this.subIdStats.get(state.subscriptionId);

                // Errors while copying readings are logged, and the snapshot still continues to
                // the histogram steps. Those steps then use whatever the fields hold, which may
                // partly come from an earlier snapshot.
                try {
                    if (state.lSignalStrengthStr != null) {
                        // Keys are millisecond timestamps, so two strings stored for the same
                        // subscription within one millisecond share a key, and the later one
                        // replaces the earlier.
                        stats.gsmCellMap.put(System.currentTimeMillis(), state.lSignalStrengthStr);
                    }

                    if (state.lServiceStateStr != null) {
                        stats.wcdmaCellMap.put(System.currentTimeMillis(), state.lServiceStateStr);
                    }

                    // These fields hold only the newest reading; the histograms below are what
                    // keep the history across snapshots.
                    stats.gsmRssi = state.lGSM_RSSI;
                    stats.gsmBer = state.lGSM_BER;
                    stats.gsmLevel = state.lGSM_LEVEL;
                    stats.gsmTimingAdvance = state.lGSM_TIMING_ADVANCE;
                    stats.cdmaDbm = state.lCDMA_dBm;
                    stats.cdmaEcio = state.lCDMA_ECIO;
                    stats.cdmaLevel = state.lCDMA_LEVEL;
                    stats.evdoSnr = state.lEVDO_SNR;
                    stats.tdscdmaRsrp = state.lTDSCDMA_RSRP;
                    stats.tdscdmaLevel = state.lTDSCDMA_LEVEL;
                    stats.wcdmaRscp = state.lWCDMA_RSCP;
                    stats.lteRsrp = state.lLTE_RSRP;
                    stats.lteRsrq = state.lLTE_RSRQ;
                    stats.lteRssnr = state.lLTE_RSSNR;
                    stats.lteCqi = state.lLTE_CQI;
                    stats.lteRssi = state.lLTE_RSSI;
                    stats.lteLevel = state.lLTE_LEVEL;
                    stats.lteTimingAdvance = state.lLTE_TIMING_ADVANCE;
                    stats.nrSsSinr = state.lNR_SS_SINR;
                    stats.nrSsRsrq = state.lNR_SS_RSRQ;
                    stats.nrSsRsrp = state.lNR_SS_RSRP;
                    stats.nrCsiSinr = state.lNR_CSI_SINR;
                    stats.nrCsiRsrq = state.lNR_CSI_RSRQ;
                    stats.nrCsiRsrp = state.lNR_CSI_RSRP;
                    stats.nrLevel = state.lNR_LEVEL;
                } catch (Exception e) {
                    EDebug.l(e);
                }

                // Network types are counted by name. Three snapshots whose type maps to the same
                // name add 3 to that name's bucket.
                String networkTypeName = NetworkUtils.getNetworkTypeName(state.tNetworkType);
                if (stats.lteCellMap.containsKey(networkTypeName)) {
                    stats.lteCellMap.put(networkTypeName, (Integer)stats.lteCellMap.get(networkTypeName) + 1);
                } else {
                    stats.lteCellMap.put(networkTypeName, 1);
                }

                // The WIFI bucket shares this map with the network type names. It counts snapshots
                // taken while Wi-Fi is connected, on top of the cellular type bucket the same
                // snapshot has already incremented.
                if (NetworkUtils.isWifiConnected(this.context)) {
                    if (stats.lteCellMap.containsKey("WIFI")) {
                        stats.lteCellMap.put("WIFI", (Integer)stats.lteCellMap.get("WIFI") + 1);
                    } else {
                        stats.lteCellMap.put("WIFI", 1);
                    }
                }

                // Each known reading adds one to the bucket keyed by its value. The map chosen for
                // each reading does not follow the map's name: GSM RSSI goes into nrCellMap, GSM
                // BER into gsmSignalMap, and so on. putSignalStrengthJson reads the same maps back
                // under keys named for the readings, so any change to a pairing must be made in
                // both methods together.
                if (stats.gsmRssi != Integer.MAX_VALUE) {
                    if (stats.nrCellMap.containsKey(stats.gsmRssi)) {
                        stats.nrCellMap.put(stats.gsmRssi, (Integer)stats.nrCellMap.get(stats.gsmRssi) + 1);
                    } else {
                        stats.nrCellMap.put(stats.gsmRssi, 1);
                    }
                }

                if (stats.gsmBer != Integer.MAX_VALUE) {
                    if (stats.gsmSignalMap.containsKey(stats.gsmBer)) {
                        stats.gsmSignalMap.put(stats.gsmBer, (Integer)stats.gsmSignalMap.get(stats.gsmBer) + 1);
                    } else {
                        stats.gsmSignalMap.put(stats.gsmBer, 1);
                    }
                }

                if (stats.cdmaDbm != Integer.MAX_VALUE) {
                    if (stats.wcdmaSignalMap.containsKey(stats.cdmaDbm)) {
                        stats.wcdmaSignalMap.put(stats.cdmaDbm, (Integer)stats.wcdmaSignalMap.get(stats.cdmaDbm) + 1);
                    } else {
                        stats.wcdmaSignalMap.put(stats.cdmaDbm, 1);
                    }
                }

                if (stats.cdmaEcio != Integer.MAX_VALUE) {
                    if (stats.lteSignalMap.containsKey(stats.cdmaEcio)) {
                        stats.lteSignalMap.put(stats.cdmaEcio, (Integer)stats.lteSignalMap.get(stats.cdmaEcio) + 1);
                    } else {
                        stats.lteSignalMap.put(stats.cdmaEcio, 1);
                    }
                }

                // Example: LTE RSRP readings of -95, -95 and -101 over three snapshots leave
                // nrSignalMap as {-95: 2, -101: 1}, later written as LTE_RSRPList {"-95": 2,
                // "-101": 1}.
                if (stats.lteRsrp != Integer.MAX_VALUE) {
                    if (stats.nrSignalMap.containsKey(stats.lteRsrp)) {
                        stats.nrSignalMap.put(stats.lteRsrp, (Integer)stats.nrSignalMap.get(stats.lteRsrp) + 1);
                    } else {
                        stats.nrSignalMap.put(stats.lteRsrp, 1);
                    }
                }

                if (stats.lteRsrq != Integer.MAX_VALUE) {
                    if (stats.gsmBandMap.containsKey(stats.lteRsrq)) {
                        stats.gsmBandMap.put(stats.lteRsrq, (Integer)stats.gsmBandMap.get(stats.lteRsrq) + 1);
                    } else {
                        stats.gsmBandMap.put(stats.lteRsrq, 1);
                    }
                }

                if (stats.lteRssnr != Integer.MAX_VALUE) {
                    if (stats.wcdmaBandMap.containsKey(stats.lteRssnr)) {
                        stats.wcdmaBandMap.put(stats.lteRssnr, (Integer)stats.wcdmaBandMap.get(stats.lteRssnr) + 1);
                    } else {
                        stats.wcdmaBandMap.put(stats.lteRssnr, 1);
                    }
                }

                if (stats.lteCqi != Integer.MAX_VALUE) {
                    if (stats.lteBandMap.containsKey(stats.lteCqi)) {
                        stats.lteBandMap.put(stats.lteCqi, (Integer)stats.lteBandMap.get(stats.lteCqi) + 1);
                    } else {
                        stats.lteBandMap.put(stats.lteCqi, 1);
                    }
                }

                if (stats.nrSsSinr != Integer.MAX_VALUE) {
                    if (stats.nrBandMap.containsKey(stats.nrSsSinr)) {
                        stats.nrBandMap.put(stats.nrSsSinr, (Integer)stats.nrBandMap.get(stats.nrSsSinr) + 1);
                    } else {
                        stats.nrBandMap.put(stats.nrSsSinr, 1);
                    }
                }

                if (stats.nrSsRsrq != Integer.MAX_VALUE) {
                    if (stats.gsmCarrierMap.containsKey(stats.nrSsRsrq)) {
                        stats.gsmCarrierMap.put(stats.nrSsRsrq, (Integer)stats.gsmCarrierMap.get(stats.nrSsRsrq) + 1);
                    } else {
                        stats.gsmCarrierMap.put(stats.nrSsRsrq, 1);
                    }
                }

                if (stats.nrSsRsrp != Integer.MAX_VALUE) {
                    if (stats.wcdmaCarrierMap.containsKey(stats.nrSsRsrp)) {
                        stats.wcdmaCarrierMap.put(stats.nrSsRsrp, (Integer)stats.wcdmaCarrierMap.get(stats.nrSsRsrp) + 1);
                    } else {
                        stats.wcdmaCarrierMap.put(stats.nrSsRsrp, 1);
                    }
                }

                if (stats.nrCsiSinr != Integer.MAX_VALUE) {
                    if (stats.lteCarrierMap.containsKey(stats.nrCsiSinr)) {
                        stats.lteCarrierMap.put(stats.nrCsiSinr, (Integer)stats.lteCarrierMap.get(stats.nrCsiSinr) + 1);
                    } else {
                        stats.lteCarrierMap.put(stats.nrCsiSinr, 1);
                    }
                }

                if (stats.nrCsiRsrq != Integer.MAX_VALUE) {
                    if (stats.nrCarrierMap.containsKey(stats.nrCsiRsrq)) {
                        stats.nrCarrierMap.put(stats.nrCsiRsrq, (Integer)stats.nrCarrierMap.get(stats.nrCsiRsrq) + 1);
                    } else {
                        stats.nrCarrierMap.put(stats.nrCsiRsrq, 1);
                    }
                }

                if (stats.nrCsiRsrp != Integer.MAX_VALUE) {
                    if (stats.gsmTypeMap.containsKey(stats.nrCsiRsrp)) {
                        stats.gsmTypeMap.put(stats.nrCsiRsrp, (Integer)stats.gsmTypeMap.get(stats.nrCsiRsrp) + 1);
                    } else {
                        stats.gsmTypeMap.put(stats.nrCsiRsrp, 1);
                    }
                }

                if (stats.gsmLevel != Integer.MAX_VALUE) {
                    if (stats.nrTypeMap.containsKey(stats.gsmLevel)) {
                        stats.nrTypeMap.put(stats.gsmLevel, (Integer)stats.nrTypeMap.get(stats.gsmLevel) + 1);
                    } else {
                        stats.nrTypeMap.put(stats.gsmLevel, 1);
                    }
                }

                if (stats.gsmTimingAdvance != Integer.MAX_VALUE) {
                    if (stats.gsmStateMap.containsKey(stats.gsmTimingAdvance)) {
                        stats.gsmStateMap.put(stats.gsmTimingAdvance, (Integer)stats.gsmStateMap.get(stats.gsmTimingAdvance) + 1);
                    } else {
                        stats.gsmStateMap.put(stats.gsmTimingAdvance, 1);
                    }
                }

                if (stats.cdmaLevel != Integer.MAX_VALUE) {
                    if (stats.lteStateMap.containsKey(stats.cdmaLevel)) {
                        stats.lteStateMap.put(stats.cdmaLevel, (Integer)stats.lteStateMap.get(stats.cdmaLevel) + 1);
                    } else {
                        stats.lteStateMap.put(stats.cdmaLevel, 1);
                    }
                }

                if (stats.evdoSnr != Integer.MAX_VALUE) {
                    if (stats.wcdmaStateMap.containsKey(stats.evdoSnr)) {
                        stats.wcdmaStateMap.put(stats.evdoSnr, (Integer)stats.wcdmaStateMap.get(stats.evdoSnr) + 1);
                    } else {
                        stats.wcdmaStateMap.put(stats.evdoSnr, 1);
                    }
                }

                if (stats.tdscdmaRsrp != Integer.MAX_VALUE) {
                    if (stats.wcdmaTypeMap.containsKey(stats.tdscdmaRsrp)) {
                        stats.wcdmaTypeMap.put(stats.tdscdmaRsrp, (Integer)stats.wcdmaTypeMap.get(stats.tdscdmaRsrp) + 1);
                    } else {
                        stats.wcdmaTypeMap.put(stats.tdscdmaRsrp, 1);
                    }
                }

                if (stats.tdscdmaLevel != Integer.MAX_VALUE) {
                    if (stats.lteTypeMap.containsKey(stats.tdscdmaLevel)) {
                        stats.lteTypeMap.put(stats.tdscdmaLevel, (Integer)stats.lteTypeMap.get(stats.tdscdmaLevel) + 1);
                    } else {
                        stats.lteTypeMap.put(stats.tdscdmaLevel, 1);
                    }
                }

                if (stats.wcdmaRscp != Integer.MAX_VALUE) {
                    if (stats.lteLevelMap.containsKey(stats.wcdmaRscp)) {
                        stats.lteLevelMap.put(stats.wcdmaRscp, (Integer)stats.lteLevelMap.get(stats.wcdmaRscp) + 1);
                    } else {
                        stats.lteLevelMap.put(stats.wcdmaRscp, 1);
                    }
                }

                if (stats.lteRssi != Integer.MAX_VALUE) {
                    if (stats.nrStateMap.containsKey(stats.lteRssi)) {
                        stats.nrStateMap.put(stats.lteRssi, (Integer)stats.nrStateMap.get(stats.lteRssi) + 1);
                    } else {
                        stats.nrStateMap.put(stats.lteRssi, 1);
                    }
                }

                if (stats.lteLevel != Integer.MAX_VALUE) {
                    if (stats.gsmLevelMap.containsKey(stats.lteLevel)) {
                        stats.gsmLevelMap.put(stats.lteLevel, (Integer)stats.gsmLevelMap.get(stats.lteLevel) + 1);
                    } else {
                        stats.gsmLevelMap.put(stats.lteLevel, 1);
                    }
                }

                if (stats.lteTimingAdvance != Integer.MAX_VALUE) {
                    if (stats.wcdmaLevelMap.containsKey(stats.lteTimingAdvance)) {
                        stats.wcdmaLevelMap.put(stats.lteTimingAdvance, (Integer)stats.wcdmaLevelMap.get(stats.lteTimingAdvance) + 1);
                    } else {
                        stats.wcdmaLevelMap.put(stats.lteTimingAdvance, 1);
                    }
                }

                // The NR level is the one reading whose map name matches it.
                if (stats.nrLevel != Integer.MAX_VALUE) {
                    if (stats.nrLevelMap.containsKey(stats.nrLevel)) {
                        stats.nrLevelMap.put(stats.nrLevel, (Integer)stats.nrLevelMap.get(stats.nrLevel) + 1);
                    } else {
                        stats.nrLevelMap.put(stats.nrLevel, 1);
                    }
                }
            }
        } catch (Exception e) {
            // An exception outside the copy step, such as one caused by a null element in states,
            // ends the rest of the batch. Snapshots already processed stay counted.
            EDebug.l(e);
        }

    }

    /**
     * Writes the signal-strength kind's results. For each subscription it builds one JSON object
     * per collected map, keyed by the map's keys as strings, and adds each object only when it is
     * non-empty. Like fillJson, it leaves subIdStats filled and only resets lastUpdateTime.
     */
    private void putSignalStrengthJson(JSONObject json) {
        if (!this.isEnabled()) {
            EDebug.l("SignalStrengthModule::getJsonResult: INVALID result");
        } else {
            System.currentTimeMillis();

            try {
                // Every subscription in the map gets a subId_<id> object, even when all of its
                // lists turn out empty, because the object is added before the lists are checked.
                for (Integer subId : (Set<Integer>) this.subIdStats.keySet()) {
                    CellInfoBlockData stats = (CellInfoBlockData)this.subIdStats.get(subId);
                    if (stats == null) {
                        continue;
                    }

                    if (!json.has("subId_" + subId)) {
                        json.put("subId_" + subId, new JSONObject());
                    }

                    JSONObject subIdJson = (JSONObject)json.get("subId_" + subId);
                    // New objects are built for each subscription, so buckets from different
                    // subscriptions never mix even though they end up in the same report.
                    JSONObject signalStrengthJson = new JSONObject();
                    JSONObject serviceStateJson = new JSONObject();
                    JSONObject networkTypeJson = new JSONObject();
                    JSONObject gsmRssiJson = new JSONObject();
                    JSONObject gsmBerJson = new JSONObject();
                    JSONObject cdmaDbmJson = new JSONObject();
                    JSONObject cdmaEcioJson = new JSONObject();
                    JSONObject lteRsrpJson = new JSONObject();
                    JSONObject lteRsrqJson = new JSONObject();
                    JSONObject lteRssnrJson = new JSONObject();
                    JSONObject lteCqiJson = new JSONObject();
                    JSONObject nrSsSinrJson = new JSONObject();
                    JSONObject nrSsRsrqJson = new JSONObject();
                    JSONObject nrSsRsrpJson = new JSONObject();
                    JSONObject nrCsiSinrJson = new JSONObject();
                    JSONObject nrCsiRsrqJson = new JSONObject();
                    JSONObject nrCsiRsrpJson = new JSONObject();
                    JSONObject tdscdmaRsrpJson = new JSONObject();
                    JSONObject tdscdmaLevelJson = new JSONObject();
                    JSONObject gsmLevelJson = new JSONObject();
                    JSONObject gsmTimingAdvanceJson = new JSONObject();
                    JSONObject evdoSnrJson = new JSONObject();
                    JSONObject cdmaLevelJson = new JSONObject();
                    JSONObject lteRssiJson = new JSONObject();
                    JSONObject lteLevelJson = new JSONObject();
                    JSONObject lteTimingAdvanceJson = new JSONObject();
                    JSONObject wcdmaRscpJson = new JSONObject();
                    JSONObject nrLevelJson = new JSONObject();

                    // JSON object keys must be strings, so timestamps and readings are converted
                    // with String.valueOf; a reading of -95 becomes the key "-95".
                    for (Long time : (Set<Long>) stats.gsmCellMap.keySet()) {
                        signalStrengthJson.put(String.valueOf(time), stats.gsmCellMap.get(time));
                    }

                    for (Long time : (Set<Long>) stats.wcdmaCellMap.keySet()) {
                        serviceStateJson.put(String.valueOf(time), stats.wcdmaCellMap.get(time));
                    }

                    for (String typeName : (Set<String>) stats.lteCellMap.keySet()) {
                        networkTypeJson.put(String.valueOf(typeName), stats.lteCellMap.get(typeName));
                    }

                    for (Integer value : (Set<Integer>) stats.nrCellMap.keySet()) {
                        gsmRssiJson.put(String.valueOf(value), stats.nrCellMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmSignalMap.keySet()) {
                        gsmBerJson.put(String.valueOf(value), stats.gsmSignalMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaSignalMap.keySet()) {
                        cdmaDbmJson.put(String.valueOf(value), stats.wcdmaSignalMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteSignalMap.keySet()) {
                        cdmaEcioJson.put(String.valueOf(value), stats.lteSignalMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrSignalMap.keySet()) {
                        lteRsrpJson.put(String.valueOf(value), stats.nrSignalMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmBandMap.keySet()) {
                        lteRsrqJson.put(String.valueOf(value), stats.gsmBandMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaBandMap.keySet()) {
                        lteRssnrJson.put(String.valueOf(value), stats.wcdmaBandMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteBandMap.keySet()) {
                        lteCqiJson.put(String.valueOf(value), stats.lteBandMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrBandMap.keySet()) {
                        nrSsSinrJson.put(String.valueOf(value), stats.nrBandMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmCarrierMap.keySet()) {
                        nrSsRsrqJson.put(String.valueOf(value), stats.gsmCarrierMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaCarrierMap.keySet()) {
                        nrSsRsrpJson.put(String.valueOf(value), stats.wcdmaCarrierMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteCarrierMap.keySet()) {
                        nrCsiSinrJson.put(String.valueOf(value), stats.lteCarrierMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrCarrierMap.keySet()) {
                        nrCsiRsrqJson.put(String.valueOf(value), stats.nrCarrierMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmTypeMap.keySet()) {
                        nrCsiRsrpJson.put(String.valueOf(value), stats.gsmTypeMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaTypeMap.keySet()) {
                        tdscdmaRsrpJson.put(String.valueOf(value), stats.wcdmaTypeMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteTypeMap.keySet()) {
                        tdscdmaLevelJson.put(String.valueOf(value), stats.lteTypeMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrTypeMap.keySet()) {
                        gsmLevelJson.put(String.valueOf(value), stats.nrTypeMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmStateMap.keySet()) {
                        gsmTimingAdvanceJson.put(String.valueOf(value), stats.gsmStateMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaStateMap.keySet()) {
                        evdoSnrJson.put(String.valueOf(value), stats.wcdmaStateMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteStateMap.keySet()) {
                        cdmaLevelJson.put(String.valueOf(value), stats.lteStateMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrStateMap.keySet()) {
                        lteRssiJson.put(String.valueOf(value), stats.nrStateMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.gsmLevelMap.keySet()) {
                        lteLevelJson.put(String.valueOf(value), stats.gsmLevelMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.wcdmaLevelMap.keySet()) {
                        lteTimingAdvanceJson.put(String.valueOf(value), stats.wcdmaLevelMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.lteLevelMap.keySet()) {
                        wcdmaRscpJson.put(String.valueOf(value), stats.lteLevelMap.get(value));
                    }

                    for (Integer value : (Set<Integer>) stats.nrLevelMap.keySet()) {
                        nrLevelJson.put(String.valueOf(value), stats.nrLevelMap.get(value));
                    }

                    // The timestamped signal-strength strings are the only list gated by
                    // configuration. They are sent only when SdkPreferences returns a geofence
                    // config that has sendSignalStrengthDetails set. The config is read again for
                    // every subscription.
                    Config config = SdkPreferences.getInstance(this.context).getGeofenceConfig();
                    if (signalStrengthJson.length() > 0 && config != null && config.sendSignalStrengthDetails) {
                        subIdJson.put("SignalStrengthList", signalStrengthJson);
                    }

                    // The service-state strings, by contrast, are sent whenever there are any.
                    if (serviceStateJson.length() > 0) {
                        subIdJson.put("ServiceStateList", serviceStateJson);
                    }

                    if (networkTypeJson.length() > 0) {
                        subIdJson.put("NetworkTypeList", networkTypeJson);
                    }

                    // The remaining lists follow one pattern: each key names a reading and is
                    // filled from the map that collectStates used for that reading.
                    if (gsmRssiJson.length() > 0) {
                        subIdJson.put("GSM_RSSIList", gsmRssiJson);
                    }

                    if (gsmBerJson.length() > 0) {
                        subIdJson.put("GSM_BERList", gsmBerJson);
                    }

                    if (cdmaDbmJson.length() > 0) {
                        subIdJson.put("CDMA_dBmList", cdmaDbmJson);
                    }

                    if (cdmaEcioJson.length() > 0) {
                        subIdJson.put("CDMA_ECIOList", cdmaEcioJson);
                    }

                    if (lteRsrpJson.length() > 0) {
                        subIdJson.put("LTE_RSRPList", lteRsrpJson);
                    }

                    if (lteRsrqJson.length() > 0) {
                        subIdJson.put("LTE_RSRQList", lteRsrqJson);
                    }

                    if (lteRssnrJson.length() > 0) {
                        subIdJson.put("LTE_RSSNRList", lteRssnrJson);
                    }

                    if (lteCqiJson.length() > 0) {
                        subIdJson.put("LTE_CQIList", lteCqiJson);
                    }

                    if (nrSsSinrJson.length() > 0) {
                        subIdJson.put("NR_SS_SINR", nrSsSinrJson);
                    }

                    if (nrSsRsrqJson.length() > 0) {
                        subIdJson.put("NR_SS_RSRQ", nrSsRsrqJson);
                    }

                    if (nrSsRsrpJson.length() > 0) {
                        subIdJson.put("NR_SS_RSRP", nrSsRsrpJson);
                    }

                    if (nrCsiSinrJson.length() > 0) {
                        subIdJson.put("NR_CSI_SINR", nrCsiSinrJson);
                    }

                    if (nrCsiRsrqJson.length() > 0) {
                        subIdJson.put("NR_CSI_RSRQ", nrCsiRsrqJson);
                    }

                    if (nrCsiRsrpJson.length() > 0) {
                        subIdJson.put("NR_CSI_RSRP", nrCsiRsrpJson);
                    }

                    if (tdscdmaRsrpJson.length() > 0) {
                        subIdJson.put("TDSCDMA_RSRP", tdscdmaRsrpJson);
                    }

                    if (tdscdmaLevelJson.length() > 0) {
                        subIdJson.put("TDSCDMA_LEVEL", tdscdmaLevelJson);
                    }

                    if (gsmLevelJson.length() > 0) {
                        subIdJson.put("GSM_LEVEL", gsmLevelJson);
                    }

                    if (gsmTimingAdvanceJson.length() > 0) {
                        subIdJson.put("GSM_TIMING_ADVANCE", gsmTimingAdvanceJson);
                    }

                    if (evdoSnrJson.length() > 0) {
                        subIdJson.put("EVDO_SNR", evdoSnrJson);
                    }

                    if (cdmaLevelJson.length() > 0) {
                        subIdJson.put("CDMA_LEVEL", cdmaLevelJson);
                    }

                    if (lteRssiJson.length() > 0) {
                        subIdJson.put("LTE_RSSI", lteRssiJson);
                    }

                    if (lteLevelJson.length() > 0) {
                        subIdJson.put("LTE_LEVEL", lteLevelJson);
                    }

                    if (lteTimingAdvanceJson.length() > 0) {
                        subIdJson.put("LTE_TIMING_ADVANCE", lteTimingAdvanceJson);
                    }

                    if (wcdmaRscpJson.length() > 0) {
                        subIdJson.put("WCDMA_RSCP", wcdmaRscpJson);
                    }

                    if (nrLevelJson.length() > 0) {
                        subIdJson.put("NR_LEVEL", nrLevelJson);
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            // Also runs after a caught exception, so a partial report still restarts the window.
            this.lastUpdateTime = -1L;
        }

    }
}
