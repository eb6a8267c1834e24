/*
 * Turns one queued task into work for the SDK or for a passive metrics module. The constructor
 * fixes kind, owner and payload, and run() switches on kind to a private method that casts them.
 * Most sampling methods take a PState array with one snapshot per subscription. They fold it into
 * counters kept in a map on the owning module, keyed by subscriptionId, creating each entry on
 * first sight and stamping the module's start time while it still reads -1. Exceptions inside the
 * sampling methods are logged through EDebug and not rethrown, so a bad sample leaves earlier
 * counts in place.
 */
package app.tasks2;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseIntArray;


import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.config.AppConfig;
import app.jobs.EventRegistry;
import app.location.FusedLocationHelper;
import app.location.PassiveLocationHelper;
import app.metrics.CallBlockCollector;
import app.metrics.CallBlockRecord;
import app.metrics.CellStateModule;
import app.metrics.CounterBlockData;
import app.metrics.JsonBlockData;
import app.metrics.NetworkCounters;
import app.metrics.AccessNetworkStats;
import app.metrics.HandoverStats;
import app.metrics.PacketStats;
import app.metrics.SignalModule;
import app.metrics.SparseCounterBlockData;
import app.metrics.StateStack;
import app.metrics.ThroughputModule;
import app.metrics.VoiceStats;
import app.metrics.VoiceTrafficAndQualityModule;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.probe.ProbeCommands;
import app.probe.ProbeCommandsManager;
import geo.LocationUtils;
import passive.measure.PhoneUtils;
import speedtest.handlers.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONObject;

/**
 * One Runnable covering many unrelated tasks chosen by kind: the SDK's YouTube test (15), network
 * type (16), location delivery (17, 18) and the passive modules' sampling steps (20 to 28, and the
 * default). owner and payload are cast per kind, so a wrong pairing fails with ClassCastException
 * only when run.
 */
public final class TaskRunner implements Runnable {

    /**
     * Receiver of the task: a result callback for kinds 15 and 16, a location helper for 17 and
     * 18, and otherwise the metrics module whose maps get updated. Kinds 21, 22, 23, 26 and 27
     * also lock on it.
     */
    public final Object owner;
    /**
     * Input of the task: a Context for kinds 15 and 16, a Location for 17 and 18, and a PState
     * array with one entry per subscription for the sampling kinds.
     */
    public final Object payload;
    /**
     * Selects the branch in run(); any value without its own case falls to the voice handler.
     */
    public final int kind;

    /**
     * Both constructors set the same three fields in opposite parameter orders, and Java picks one
     * by argument types: an int first selects this one, an int last selects the other.
     */
    public TaskRunner(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    public TaskRunner(Object payload, Object owner, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Runs the page-load command on the calling thread and reports through the listener held in
     * owner with onResult or onError. If onResult itself throws, the catch below also calls
     * onError.
     */
    private void runYouTubeTest() {
        YouTubeTestListener _returnCallback = (YouTubeTestListener) owner;
        Context _context = (Context) payload;

        try {
            // The command string joins the configured test URL with fixed options separated by
            // "|". performGet returns the reply text, which everything below reads.
            String str = ProbeCommands.performGet(_context, "PAGELOADWPTCEF|url=" + AppConfig.getInstance(_context).youtubeTestUrl + "|script=H4sIAAAAAAAEAIWUy07DMBBF1yDxD2bT2KpUsa+ygDRSeUhAW4FYusmktTBO5NipKui/k4cb3OCku3jmzj1jZ2ycaBEplgpM0PfV5UVBJZKQa66Qj7yfPJIsU4s64H+kWuk1eNNSxxKEsdpnkCa4YDGk9zOCrv2yRosYEiYg9ggajVCbJWXVhbEeV94m4XtojMx31znjdA/yncVq2+NuK/4RrGRNsdZu0hzYZqsGUUbSw2qyFqwJuGhrGn2+asqZ2g8AbZWTaQlarBUryc6dDu6xJlXTUBee1E02oAItJQi1Yl9AUOVynCGv7vCkxehPa51KxwWTaS9spiWtvM+SYiPsYI71Q4zbgjJO1xzMoT1BATw/S6TOsg7f7d10c2h/jmkpV2n2Vl0FF7tN4oTyHEjfUDW39cxMGVFnpE6zzezsmIjT3WT5EoazYB4Gj+Hi+e4hDFaTJZiXATcOdUcSlJbCvCFl4EDKvRYpi/FNlf8FN5eA4nAEAAA=|getDomains=1|afterFrameLoadTimeout=15000");
            EDebug.l("BaseProbe:youTubeTestResult: result str -> " + str);
            // Any reply containing "ERROR" anywhere is treated as a failure without being parsed.
            if (str.contains("ERROR")) {
                _returnCallback.onError("Error during the test");
            } else {
                YouTubeTestResult youTubeTestResult = new YouTubeTestResult(str);
                ArrayList<SCellInfo> sCellInfoArrayList = new ArrayList();

                // Each subscription's state is refreshed with generateNewState before its
                // SCellInfo is read, so the attached cell list is taken after the test has
                // returned rather than from an older sample.
                for (PState state : PState.getPStatePerSIMList(_context)) {
                    state.generateNewState(_context);
                    sCellInfoArrayList.add(state.getSCellInfo());
                }

                youTubeTestResult.setCellInfoList(sCellInfoArrayList);
                EDebug.l("BaseProbe:youTubeTestResult: " + youTubeTestResult);
                _returnCallback.onResult(youTubeTestResult);
            }
        } catch (Exception e) {
            EDebug.l(e);
            _returnCallback.onError("FATAL ERROR: " + e.getMessage());
        }
    }

    /**
     * Kind 20. For each subscription, records timestamps of poor-signal samples per technology and
     * counts call starts that happen under poor coverage or right after an outage, separately for
     * GSM, WCDMA, LTE and NR. The CallBlockRecord keeps lastSampleMs and lastReportMs between
     * calls, and CallBlockCollector.trimOldTimestamps and hasEnoughSamples judge the stored
     * timestamps.
     */
    private void countPoorSignals() {
        CallBlockCollector collector = (CallBlockCollector) owner;
        try {
            // -1 means the collector has never run, so only the first call stamps it.
            if (collector.lastTimestampMs == -1L) {
                collector.lastTimestampMs = System.currentTimeMillis();
            }

            for (PState psObject : ((PState[]) payload)) {
                // A missing key and a null value both get a fresh record, so the cast below always
                // finds a CallBlockRecord.
                if (!collector.subscriptions.containsKey(psObject.subscriptionId) || collector.subscriptions.get(psObject.subscriptionId) == null) {
                    collector.subscriptions.put(psObject.subscriptionId, new CallBlockRecord());
                }
                CallBlockRecord callBlockData = (CallBlockRecord) collector.subscriptions.get(psObject.subscriptionId);
                boolean outOfService = psObject.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;
                // Integer.MAX_VALUE marks an unset t-prefixed field; the l-prefixed value is used
                // in its place, for the call state here and for the data state on the next line.
                int tCallState = psObject.tCallState == Integer.MAX_VALUE ? psObject.lCallState : psObject.tCallState;
                int tDataConnection = psObject.tDataState == Integer.MAX_VALUE ? psObject.lDataConnection : psObject.tDataState;
                int tNetworkKey = psObject.tNetworkType;

                boolean dataIdle = (tDataConnection == TelephonyManager.DATA_DISCONNECTED || tDataConnection == TelephonyManager.DATA_SUSPENDED);

                final PCellInfo tRealServingCell = psObject.tServingCellInfo;

                // When PhoneUtils reports the active call on another subscription, an OFFHOOK on
                // this one is treated as IDLE. On a dual-SIM phone, only the subscription carrying
                // the call counts call starts.
                Integer currentCallSub = PhoneUtils.getInstance().getCallSubId();
                if (currentCallSub != null && currentCallSub != psObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    tCallState = TelephonyManager.CALL_STATE_IDLE;
                }

                // lastSampleMs holds the time of the latest out-of-service sample, which the 6000
                // ms window below measures from.
                if (outOfService) {
                    callBlockData.lastSampleMs = System.currentTimeMillis();
                }

                // Poor-signal thresholds: GSM RSSI below -101; WCDMA RSCP below -110; LTE RSRP
                // below -114 or RSRQ below -17; NR SS-RSRP below -114 or SS-RSRQ below -17.
                // trimOldTimestamps runs for every known serving cell, poor or not.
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

                    CallBlockCollector.trimOldTimestamps(collector, callBlockData);
                }

                // lastReportMs records the latest IDLE sample, including one rewritten from
                // OFFHOOK above; the 3000 ms window below measures from it.
                if (tCallState == TelephonyManager.CALL_STATE_IDLE) {
                    callBlockData.lastReportMs = System.currentTimeMillis();
                }

                // Counting happens only within 3000 ms of the last IDLE sample, so only the first
                // samples of a call count. It then needs an outage within the last 6000 ms or a
                // positive hasEnoughSamples.
                if (tCallState == TelephonyManager.CALL_STATE_OFFHOOK && System.currentTimeMillis() - callBlockData.lastReportMs <= 3000L) {
                    // Example on 2G: IDLE sample at 10 000 ms, OFFHOOK at 11 500 ms (1 500 ms,
                    // within 3 000) and last outage at 7 000 ms (4 500 ms, within 6 000) raise
                    // gsmCount by one.
                    if (NetworkUtils.is2G(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.hasEnoughSamples(collector, "Gsm", callBlockData))) {
                        callBlockData.gsmCount++;
                    }
                    // "&&" binds tighter than "||", so dataIdle gates only the hasEnoughSamples path,
                    // and it does so only for WCDMA, LTE and NR, not GSM.
                    if (NetworkUtils.is3G(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.hasEnoughSamples(collector, "Wcdma", callBlockData) && dataIdle)) {
                        callBlockData.wcdmaCount++;
                    }
                    if (NetworkUtils.is4G(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.hasEnoughSamples(collector, "Lte", callBlockData) && dataIdle)) {
                        callBlockData.lteCount++;
                    }
                    if (NetworkUtils.is5G(tNetworkKey) && (System.currentTimeMillis() - callBlockData.lastSampleMs <= 6000 || CallBlockCollector.hasEnoughSamples(collector, "Nr", callBlockData) && dataIdle)) {
                        callBlockData.nrCount++;
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kind 21, run under the owner's lock. Counts, per subscription, how many samples fall in each
     * ServiceState and how many times the state moves into OUT_OF_SERVICE. otherCount carries the
     * previous sample's state between calls, so the change test depends on samples arriving in
     * order.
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

                // MAX_VALUE means no service state is known. Such a sample adds nothing and leaves
                // the stored previous state as it was.
                if (tRealServiceState != Integer.MAX_VALUE) {
                    int lastState = counters.otherCount;
                    // Counts entries, not samples. If the stored state was IN_SERVICE, the states
                    // OUT_OF_SERVICE, OUT_OF_SERVICE, IN_SERVICE, OUT_OF_SERVICE add 2 to gsmCount
                    // and 3 to nrCount.
                    if (lastState != tRealServiceState && tRealServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                        counters.gsmCount++;
                    }

                    // Fields as they stand: IN_SERVICE goes to lteCount, EMERGENCY_ONLY to
                    // wcdmaCount, OUT_OF_SERVICE to nrCount and POWER_OFF to fiveGCount. Other
                    // values count nowhere but still become the stored state.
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

                    // Stored after the comparison, so the next sample compares against this one.
                    counters.otherCount = tRealServiceState;
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kind 22, run under the owner's lock. Buckets each subscription's sample by access technology
     * and by whether a call and a data connection are active. This gives idle, voice, data and
     * voice-and-data counters per technology, plus Wi-Fi counters.
     */
    private void countNetworkStates() {
        CellStateModule module = (CellStateModule) owner;
        // The owner cast and this stamp sit outside the try, so a wrong owner type leaves run()
        // instead of being logged.
        if (module.lastUpdateTime == -1L) {
            module.lastUpdateTime = System.currentTimeMillis();
        }
        try {
            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    module.subIdStats.put(pStateObject.subscriptionId, new AccessNetworkStats());
                }

                AccessNetworkStats counters = (AccessNetworkStats) module.subIdStats.get(pStateObject.subscriptionId);
                int tNetworkType = pStateObject.tNetworkType;
                int tCallState = pStateObject.tCallState == Integer.MAX_VALUE ? pStateObject.lCallState : pStateObject.tCallState;
                int tDataState = pStateObject.tDataState == Integer.MAX_VALUE ? pStateObject.lDataConnection : pStateObject.tDataState;

                Integer callSub = PhoneUtils.getInstance().getCallSubId();
                if (callSub != null && callSub != pStateObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    tCallState = TelephonyManager.CALL_STATE_IDLE;
                }

                // All three values must be known; a sample with any of them still at MAX_VALUE
                // after the fallback adds nothing.
                if (tDataState != Integer.MAX_VALUE && tNetworkType != Integer.MAX_VALUE && tCallState != Integer.MAX_VALUE) {
                    // 0 is CALL_STATE_IDLE and 2 is DATA_CONNECTED, so each technology's four
                    // tests split the sample into exactly one of idle, voice, data and
                    // voice-and-data. For example, LTE with an OFFHOOK call and DATA_CONNECTED
                    // raises only lteVoiceAndData.
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState == 0 && tDataState != 2) {
                        counters.gsmIdle++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState != 0 && tDataState != 2) {
                        counters.gsmVoice++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState == 0 && tDataState == 2) {
                        counters.gsmData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_GSM || tNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || tNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) && tCallState != 0 && tDataState == 2) {
                        counters.gsmVoiceAndData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState == 0 && tDataState != 2) {
                        counters.threeGIdle++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState != 0 && tDataState != 2) {
                        counters.threeGVoice++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState == 0 && tDataState == 2) {
                        counters.threeGData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_UMTS && tCallState != 0 && tDataState == 2) {
                        counters.threeGVoiceAndData++;
                    }
                    if (NetworkUtils.is5G(tNetworkType) && tCallState == 0 && tDataState != 2) {
                        counters.fiveGIdle++;
                    }
                    if (NetworkUtils.is5G(tNetworkType) && tCallState != 0 && tDataState != 2) {
                        counters.fiveGVoice++;
                    }
                    if (NetworkUtils.is5G(tNetworkType) && tCallState == 0 && tDataState == 2) {
                        counters.fiveGData++;
                    }
                    if (NetworkUtils.is5G(tNetworkType) && tCallState != 0 && tDataState == 2) {
                        counters.fiveGVoiceAndData++;
                    }

                    // HSDPA, HSUPA and HSPA share threeGIdle, threeGVoice and threeGData with
                    // UMTS, but their voice-and-data samples go to hspaVoiceAndData. HSPAP
                    // likewise uses hspapVoiceAndData.
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState == 0 && tDataState != 2) {
                        counters.threeGIdle++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState != 0 && tDataState != 2) {
                        counters.threeGVoice++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState == 0 && tDataState == 2) {
                        counters.threeGData++;
                    }
                    if ((tNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA || tNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) && tCallState != 0 && tDataState == 2) {
                        counters.hspaVoiceAndData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState == 0 && tDataState != 2) {
                        counters.threeGIdle++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState != 0 && tDataState != 2) {
                        counters.threeGVoice++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState == 0 && tDataState == 2) {
                        counters.threeGData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP && tCallState != 0 && tDataState == 2) {
                        counters.hspapVoiceAndData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState == 0 && tDataState != 2) {
                        counters.lteIdle++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState != 0 && tDataState != 2) {
                        counters.lteVoice++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState == 0 && tDataState == 2) {
                        counters.lteData++;
                    }
                    if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE && tCallState != 0 && tDataState == 2) {
                        counters.lteVoiceAndData++;
                    }

                    // The Wi-Fi counters are added on top of the cellular ones for the same
                    // sample, and only when no call is active.
                    if (NetworkUtils.isWifiConnected(module.context) && tCallState == 0 && tDataState != 2) {
                        counters.wifiIdle++;
                    }
                    if (NetworkUtils.isWifiConnected(module.context) && tCallState == 0 && tDataState == 2) {
                        counters.wifiData++;
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kind 23, run under the owner's lock. Makes sure each subscription has a HandoverStats
     * record, then hands it with the sample to CellStateModule.updateMobilityCounters, which does
     * the comparison.
     */
    private void updateStateMap() {
        CellStateModule module = (CellStateModule) owner;
        try {
            if (module.lastUpdateTime == -1L) {
                module.lastUpdateTime = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.subIdStats.containsKey(pStateObject.subscriptionId) || module.subIdStats.get(pStateObject.subscriptionId) == null) {
                    // A new record starts with these previous-cell values before the first sample
                    // reaches updateMobilityCounters.
                    HandoverStats counters = new HandoverStats();
                    counters.previousChannelNumber = Integer.MAX_VALUE;
                    counters.previousCellId = -1;
                    counters.previousNetworkType = -1;
                    module.subIdStats.put(pStateObject.subscriptionId, counters);
                }

                HandoverStats mobilityCounters = (HandoverStats) module.subIdStats.get(pStateObject.subscriptionId);
                CellStateModule.updateMobilityCounters(module, mobilityCounters, pStateObject);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kind 24. Creates an empty JsonBlockData, with a new JSONObject and entry list, per
     * subscription on first sight, then hands it with the sample to SignalModule.collectCells,
     * which fills it.
     */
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
     * Kind 25. Counts samples per data state. While data is connected, it also grades the latest
     * download and upload rates read from the shared EventRegistry.
     */
    private void countDataStates() {
        SignalModule module = (SignalModule) owner;
        try {
            // The gson field is reset to the EventRegistry singleton on every call. The reads
            // below cast it back and lock on it, the same monitor updateThroughput uses for these
            // fields.
            module.gson = EventRegistry.getInstance();

            if (module.lastUpdate == -1L) {
                module.lastUpdate = System.currentTimeMillis();
            }

            for (PState pStateObject : ((PState[]) payload)) {
                if (!module.resultsBySubId.containsKey(pStateObject.subscriptionId) || module.resultsBySubId.get(pStateObject.subscriptionId) == null) {
                    module.resultsBySubId.put(pStateObject.subscriptionId, new PacketStats());
                }

                PacketStats dataStateCounters = (PacketStats) module.resultsBySubId.get(pStateObject.subscriptionId);
                // Uses tDataState without the l-prefixed fallback used elsewhere, so a sample
                // still at MAX_VALUE matches none of the five counters.
                int tDataState = pStateObject.tDataState;

                if (tDataState == TelephonyManager.DATA_CONNECTED) {
                    dataStateCounters.psConnected++;
                }

                if (tDataState == TelephonyManager.DATA_CONNECTING) {
                    dataStateCounters.psConnecting++;
                }

                if (tDataState == TelephonyManager.DATA_DISCONNECTED) {
                    dataStateCounters.psDisconnected++;
                }

                if (tDataState == TelephonyManager.DATA_SUSPENDED) {
                    dataStateCounters.psSuspended++;
                }

                if (tDataState == TelephonyManager.DATA_UNKNOWN) {
                    dataStateCounters.psUnknown++;
                }

                // Each rate is read inside a block synchronized on the registry, so it sees the
                // latest value written under that lock. The lock is released before any counter
                // changes.
                if (tDataState == TelephonyManager.DATA_CONNECTED) {
                    EventRegistry registry = (EventRegistry) module.gson;

                    double downloadMbps;
                    synchronized (registry) {
                        downloadMbps = registry.downloadMbps;
                    }
                    // Negative rates are skipped. A rate of 5 Mbps or more is graded Excel, from 3
                    // Good, from 1 Mod and below 1 Poor, so 3.2 counts as dlMipGood and 0.4 as
                    // dlMipPoor.
                    if (downloadMbps >= 0.0D) {
                        if (downloadMbps >= 5.0D) {
                            dataStateCounters.dlMipExcel++;
                        } else if (downloadMbps >= 3.0D) {
                            dataStateCounters.dlMipGood++;
                        } else if (downloadMbps >= 1.0D) {
                            dataStateCounters.dlMipMod++;
                        } else {
                            dataStateCounters.dlMipPoor++;
                        }
                    }

                    EventRegistry registry2 = (EventRegistry) module.gson;
                    double uploadMbps;
                    synchronized (registry2) {
                        uploadMbps = registry2.uploadMbps;
                    }
                    if (uploadMbps >= 0.0D) {
                        if (uploadMbps >= 5.0D) {
                            dataStateCounters.ulMipExcel++;
                        } else if (uploadMbps >= 3.0D) {
                            dataStateCounters.ulMipGood++;
                        } else if (uploadMbps >= 1.0D) {
                            dataStateCounters.ulMipMod++;
                        } else {
                            dataStateCounters.ulMipPoor++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kind 26, run under the owner's lock. Puts each subscription's sample into one of four
     * combinations of call active and data connected, counted in the fields as they stand.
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

                // Same MAX_VALUE fallback to the l-prefixed fields as in the other call-aware
                // methods.
                final int tCallState = pStateObject.tCallState == Integer.MAX_VALUE ? pStateObject.lCallState : pStateObject.tCallState;
                final int tDataState = pStateObject.tDataState == Integer.MAX_VALUE ? pStateObject.lDataConnection : pStateObject.tDataState;

                Integer callSub = PhoneUtils.getInstance().getCallSubId();
                // Another subscription holding the call turns this subscription's OFFHOOK into
                // IDLE.
                final int tCallState2 = (callSub != null && callSub != pStateObject.subscriptionId && tCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                        ? TelephonyManager.CALL_STATE_IDLE
                        : tCallState;

                // Both values must be known after the fallback, or the sample adds nothing.
                if (tCallState2 != Integer.MAX_VALUE && tDataState != Integer.MAX_VALUE) {
                    boolean callActive = tCallState2 != TelephonyManager.CALL_STATE_IDLE;
                    boolean dataConnected = tDataState == TelephonyManager.DATA_CONNECTED;

                    // Exactly one of these holds per counted sample: gsmCount for neither,
                    // wcdmaCount for call only, lteCount for data only, nrCount for both. RINGING
                    // counts as an active call because it is not IDLE.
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

    /**
     * Kind 27, run under the owner's lock. For each subscription with a non-empty cell list,
     * CellStateModule.countStrongerNeighbors tallies into a SparseIntArray that is kept across
     * calls.
     */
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
                // A null or empty list only logs, and the subscription's counts stay as they were.
                List<CellInfo> cellInfo = pStateObject.tCellInfoList;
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
     * Kind 28. Picks one subscription: the preferred one if it is in the payload, otherwise the
     * first. It adds the current download and upload rates from EventRegistry to histograms keyed
     * by that subscription's active connection name, and can also add the detailed rate lists. The
     * module's own fields are changed without any lock on the module.
     */
    private void updateThroughput() {
        ThroughputModule module = (ThroughputModule) owner;
        try {
            if (module.startTime == -1L) {
                module.startTime = System.currentTimeMillis();
            }

            // The registry reference is refreshed on every call. Both active flags are set before
            // the Wi-Fi speed-test check, so they are raised even when this sample is then
            // skipped.
            module.eventRegistry = EventRegistry.getInstance();
            EventRegistry registry = module.eventRegistry;
            synchronized (registry) {
                registry.downloadActive = true;
            }
            EventRegistry registry2 = module.eventRegistry;
            synchronized (registry2) {
                registry2.uploadActive = true;
            }

            // While a Wi-Fi speed test runs, the whole sample is skipped. Nothing is drained or
            // copied, so the rate lists stay in the registry for a later call.
            if (PassiveMeasurementsService.isWifiSpeedTestRunning) {
                EDebug.l("! ThroughputModule::IS_ACTIVE_WIFI_SPEED_TEST == true. SKIP DATA ");
                return;
            } else {
                // An empty payload throws ArrayIndexOutOfBoundsException here, which the outer
                // catch logs.
                PState pStateObject = ((PState[]) payload)[0];
                Integer preferredSubId = PhoneUtils.getInstance().getPreferredSubId();

                // If the preferred subscription is absent from the payload, the first entry is
                // kept.
                if (preferredSubId != null) {
                    for (PState currentSubPState : ((PState[]) payload)) {
                        if (currentSubPState.subscriptionId == preferredSubId) {
                            pStateObject = currentSubPState;
                            break;
                        }
                    }
                }

                // Reached only when the chosen array element is null, and then it only logs.
                if (pStateObject == null) {
                    EDebug.l("! ThroughputModule::pState == NULL");
                } else {
                    module.subId = pStateObject.subscriptionId;
                    String activeConnection = pStateObject.tActiveConnection;
                    // Samples taken without an active test are kept apart by suffix: a connection
                    // name X becomes "X_NOACTIVE", and a null name becomes "null_NOACTIVE" through
                    // string concatenation.
                    if (!PassiveMeasurementsService.isActiveTestRunning) {
                        activeConnection = activeConnection + "_NOACTIVE";
                    }

                    // The geofence config is loaded once and cached on the module. running is
                    // refreshed from it on every sample, and keeps its last value if the config or
                    // its settings are missing or loading throws.
                    try {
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
                    // The cast truncates toward zero, so the key is whole Mbps: 4.7 becomes 4 and
                    // that bucket's count rises by 1. Values between -1 and 0 also land on 0,
                    // while -1 or less is skipped.
                    int downloadMbpsInt = (int) downloadMbps;
                    if (downloadMbpsInt >= 0) {
                        // downloadBuffer ends up referring to the map stored for this connection,
                        // so counting into it updates the histogram held in downloadSamples;
                        // upload below works the same way.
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

                    // With detailed results enabled, every drained rate is added to a
                    // per-connection histogram by the same truncate-and-count steps. When
                    // disabled, the two drain calls still run and their results are discarded.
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

                    // Each rate list is copied and cleared inside one synchronized block, so a
                    // rate added concurrently lands either in this copy or in the next call's. The
                    // copies are appended to the per-connection arrays outside the lock.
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

                    // A list is created for a connection on first use, so addAll always has a
                    // target.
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
     * Default kind. Keeps per-subscription VoiceStats: incoming and outgoing call counts, counts
     * of OFFHOOK samples, poor-radio or out-of-service samples during calls per technology, and
     * cdr counters raised by several timed patterns around call end, the next call and outages.
     * Call direction comes from a per-subscription StateStack kept in a static map.
     */
    private void updateVoiceTrafficAndQualityModule() {
        VoiceTrafficAndQualityModule module = (VoiceTrafficAndQualityModule) owner;
        try {
            if (module.startTime == -1L) {
                module.startTime = System.currentTimeMillis();
            }

            // callStateStacks is static, so every module instance shares the same per-subscription
            // stacks.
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

                // The five readings are reset each sample to MAX_VALUE, meaning no reading, then
                // refilled. minSignalLevel gets GSM RSSI, minQualityLevel GSM BER, minLatency
                // WCDMA RSCP, minDelay LTE RSRP and minJitter LTE RSRQ. They come from the serving
                // cell when one exists, else from the raw l-prefixed fields.
                callAnalysisStats.minSignalLevel = Integer.MAX_VALUE;
                callAnalysisStats.minQualityLevel = Integer.MAX_VALUE;
                callAnalysisStats.minLatency = Integer.MAX_VALUE;
                callAnalysisStats.minDelay = Integer.MAX_VALUE;
                callAnalysisStats.minJitter = Integer.MAX_VALUE;
                // stopped marks an out-of-service sample. In a probe test app, each such sample
                // also sends a "PM_OOS" state broadcast.
                callAnalysisStats.stopped = pState.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;

                if (callAnalysisStats.stopped && NetworkUtils.isProbeApiTestApp(module.context)) {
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
                    // A raw BER of 99 is treated as no reading, so it cannot make isPoorGSM true
                    // through the "> 4" test.
                    if (callAnalysisStats.minQualityLevel == 99) {
                        callAnalysisStats.minQualityLevel = Integer.MAX_VALUE;
                    }
                }

                final int tNetworkType = pState.tNetworkType;
                final int tCallState = pState.tCallState == Integer.MAX_VALUE ? pState.lCallState : pState.tCallState;

                // Samples without a known network type or call state keep the readings and stopped
                // flag just set, but skip all counting and call-state tracking.
                if (tNetworkType == Integer.MAX_VALUE || tCallState == Integer.MAX_VALUE) {
                    continue;
                }

                Integer callSubId = PhoneUtils.getInstance().getCallSubId();
                // OFFHOOK becomes IDLE only when another subscription is reported as holding the
                // call; otherwise the state is kept.
                final int realCallState = (callSubId == null || callSubId == pState.subscriptionId || tCallState != CALL_STATE_OFFHOOK) ? tCallState : CALL_STATE_IDLE;

                // retryCount keeps the last known network type. Out-of-service checks below use it
                // when the current type does not match.
                if (tNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    callAnalysisStats.retryCount = tNetworkType;
                }

                if (realCallState == CALL_STATE_OFFHOOK) {
                    callAnalysisStats.offhookCounter++;
                }

                // The three stamps checked here are set when a call ends within 5000 ms of a
                // poor-coverage mark. A new RINGING or OFFHOOK within 30 000 ms of a stamp raises
                // the matching cdr counter once and resets the stamp to MAX_VALUE. For example, a
                // stamp at 100 000 ms and ringing at 120 000 ms raises cdrCountGsm. A reset stamp
                // never matches, because the current time in milliseconds is far above
                // Integer.MAX_VALUE.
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

                // GSM counts as poor below -95 RSSI or above 4 BER, 3G below -99 RSCP, and LTE
                // below -113 RSRP or -18 RSRQ. MAX_VALUE readings never count as poor.
                boolean isPoorGSM = (callAnalysisStats.minSignalLevel != Integer.MAX_VALUE && callAnalysisStats.minSignalLevel < -95)
                        || (callAnalysisStats.minQualityLevel != Integer.MAX_VALUE && callAnalysisStats.minQualityLevel > 4);
                // callStartTime is stamped only from the second consecutive poor-GSM OFFHOOK
                // sample on, because mtcInProgress must already be true from the previous one. Any
                // other sample clears the flag.
                if (isPoorGSM && NetworkUtils.is2G(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.mtcInProgress) {
                        callAnalysisStats.callStartTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.mtcInProgress = true;
                } else {
                    callAnalysisStats.mtcInProgress = false;
                }

                // An out-of-service OFFHOOK sample on 2G, or with 2G as the last known type,
                // stamps callStartTime at once without the two-sample rule.
                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.is2G(tNetworkType) || NetworkUtils.is2G(callAnalysisStats.retryCount))) {
                    callAnalysisStats.callStartTime = System.currentTimeMillis();
                }

                // Same two-sample pattern for 3G, stamping callEndTime through mocInProgress, with
                // the out-of-service shortcut after it.
                boolean isPoor3G = (callAnalysisStats.minLatency != Integer.MAX_VALUE && callAnalysisStats.minLatency < -99);
                if (isPoor3G && NetworkUtils.is3G(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.mocInProgress) {
                        callAnalysisStats.callEndTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.mocInProgress = true;
                } else {
                    callAnalysisStats.mocInProgress = false;
                }

                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.is3G(tNetworkType) || NetworkUtils.is3G(callAnalysisStats.retryCount))) {
                    callAnalysisStats.callEndTime = System.currentTimeMillis();
                }

                // Same pattern for LTE, stamping lastStateTime through callActive, with the
                // out-of-service shortcut after it.
                boolean isPoorLTE = ((callAnalysisStats.minDelay != Integer.MAX_VALUE && callAnalysisStats.minDelay < -113)
                        || (callAnalysisStats.minJitter != Integer.MAX_VALUE && callAnalysisStats.minJitter < -18));
                if (isPoorLTE && NetworkUtils.is4G(tNetworkType) && realCallState == CALL_STATE_OFFHOOK) {
                    if (callAnalysisStats.callActive) {
                        callAnalysisStats.lastStateTime = System.currentTimeMillis();
                    }
                    callAnalysisStats.callActive = true;
                } else {
                    callAnalysisStats.callActive = false;
                }

                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped && (NetworkUtils.is4G(tNetworkType) || NetworkUtils.is4G(callAnalysisStats.retryCount))) {
                    callAnalysisStats.lastStateTime = System.currentTimeMillis();
                }

                // minGapDuration marks the start of an unbroken out-of-service call stretch; each
                // 4000 ms of it raises the cdr counter once and resets the mark. With samples
                // every second from 0 to 9 s, counts occur at 4 s and 9 s, because the sample
                // after a count only restarts the mark.
                if (realCallState == CALL_STATE_OFFHOOK && callAnalysisStats.stopped) {
                    if (callAnalysisStats.minGapDuration == Integer.MAX_VALUE) {
                        callAnalysisStats.minGapDuration = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - callAnalysisStats.minGapDuration >= 4000) {
                        if (NetworkUtils.is2G(tNetworkType) || NetworkUtils.is2G(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCountGsm++;
                        } else if (NetworkUtils.is3G(tNetworkType) || NetworkUtils.is3G(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCount3g++;
                        } else if (NetworkUtils.is4G(tNetworkType) || NetworkUtils.is4G(callAnalysisStats.retryCount)) {
                            callAnalysisStats.cdrCountLte++;
                        }

                        callAnalysisStats.minGapDuration = Integer.MAX_VALUE;
                    }
                } else {
                    callAnalysisStats.minGapDuration = Integer.MAX_VALUE;
                }

                // minSetupDuration is stamped when a call ends, further down. An out-of-service
                // IDLE sample within 10 000 ms after that raises the cdr counter once; the sample
                // that ends the call cannot match, because the stamp is set later.
                if (realCallState == CALL_STATE_IDLE && callAnalysisStats.stopped && callAnalysisStats.minSetupDuration != Integer.MAX_VALUE && System.currentTimeMillis() - callAnalysisStats.minSetupDuration <= 10000) {
                    if (NetworkUtils.is2G(tNetworkType) || NetworkUtils.is2G(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCountGsm++;
                    } else if (NetworkUtils.is3G(tNetworkType) || NetworkUtils.is3G(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCount3g++;
                    } else if (NetworkUtils.is4G(tNetworkType) || NetworkUtils.is4G(callAnalysisStats.retryCount)) {
                        callAnalysisStats.cdrCountLte++;
                    }
                    callAnalysisStats.minSetupDuration = Integer.MAX_VALUE;
                }

                // On IDLE, a poor-coverage mark no older than 5000 ms becomes the 30 s stamp read
                // above. The mark is then set to -1 so it is used once.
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

                // callState counts consecutive OFFHOOK samples that are poor on any technology or
                // out of service; anything else resets it to 0.
                if (realCallState == CALL_STATE_OFFHOOK && (isPoorGSM || isPoor3G || isPoorLTE || callAnalysisStats.stopped)) {
                    callAnalysisStats.callState++;
                } else {
                    callAnalysisStats.callState = 0;
                }

                // failureCount still holds the previous sample's network type here, so this counts
                // OFFHOOK samples where the call moved from 3G to 2G.
                if (realCallState == CALL_STATE_OFFHOOK && NetworkUtils.is2G(tNetworkType) && NetworkUtils.is3G(callAnalysisStats.failureCount)) {
                    callAnalysisStats.badMosCount3g++;
                }

                // From the third such consecutive sample on, or at once when out of service, each
                // poor technology adds to its badMos counter. One sample can add to several
                // counters.
                if (realCallState == CALL_STATE_OFFHOOK && (callAnalysisStats.callState >= 3 || callAnalysisStats.stopped)) {
                    if (isPoorGSM || (callAnalysisStats.stopped && (NetworkUtils.is2G(tNetworkType) || NetworkUtils.is2G(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCountGsm++;
                    }
                    if (isPoor3G || (callAnalysisStats.stopped && (NetworkUtils.is3G(tNetworkType) || NetworkUtils.is3G(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCount3g++;
                    }
                    if (isPoorLTE || (callAnalysisStats.stopped && (NetworkUtils.is4G(tNetworkType) || NetworkUtils.is4G(callAnalysisStats.retryCount)))) {
                        callAnalysisStats.badMosCountLte++;
                    }
                }

                // campedLteTotal counts every LTE sample, whatever the call state.
                if (tNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    callAnalysisStats.campedLteTotal++;
                }

                // The "depth" field holds the previous call state, starting at -1. Moving from
                // RINGING to OFFHOOK marks the call as incoming, and its OFFHOOK samples go to
                // mtcDuration (else mocDuration), one per sampled second.
                int lastCallState = stateStack.depth;
                if (lastCallState == CALL_STATE_RINGING && realCallState == CALL_STATE_OFFHOOK) {
                    stateStack.dirty = true;
                }

                if (realCallState == CALL_STATE_OFFHOOK) {
                    if (stateStack.dirty) {
                        callAnalysisStats.mtcDuration++;
                    } else {
                        callAnalysisStats.mocDuration++;
                    }
                }

                // Non-IDLE states are pushed on each change. IDLE, RINGING, OFFHOOK, IDLE pops
                // OFFHOOK then RINGING and counts mtcCount. IDLE, OFFHOOK, IDLE finds the stack
                // empty after OFFHOOK and counts mocCount. RINGING back to IDLE pops RINGING and
                // counts nothing. Every IDLE clears the stack and the dirty flag.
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

                // Stored last so the next sample's 3G-to-2G check sees this sample's type. An
                // UNKNOWN type is replaced by the last known one.
                callAnalysisStats.failureCount = tNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? callAnalysisStats.retryCount : tNetworkType;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Kinds 21, 22, 23, 26 and 27 hold the owner's monitor while they run, excluding each other
     * and any other code locking the same module. Kinds 20, 24, 25, 28 and the default take no
     * lock here.
     */
    @Override
    public void run() {
        // Kinds 15 to 28 are listed. Every other value, including negatives, goes to the voice
        // handler. (Kinds 0 to 14 were library bodies that nothing here runs, and kind 19 a traffic
        // sampler without a caller; they were removed.)
        switch (kind) {
            case 15: {
                runYouTubeTest();
                break;
            }
            // Kind 16 has no try, so an exception from the lookup leaves run() before onComplete
            // is called.
            case 16: {
                Context _context = (Context) payload;
                INetworkTypeCallback returnCallback = (INetworkTypeCallback) owner;
                String networkType = ProbeCommandsManager.getNetworkTypeName(_context, PhoneUtils.getInstance().getTelephonyManager(_context));
                returnCallback.onComplete(networkType);
                break;
            }
            // Kinds 17 and 18 forward the Location together with the context of the fused or
            // passive helper held in owner.
            case 17: {
                LocationUtils.deliverLocation(((FusedLocationHelper) owner).context, (Location) payload);
                break;
            }
            case 18: {
                LocationUtils.deliverLocation(((PassiveLocationHelper) owner).context, (Location) payload);
                break;
            }
            case 20: {
                countPoorSignals();
                break;
            }
            case 21: {
                synchronized (owner) {
                    countServiceStates();
                }
                break;
            }
            case 22: {
                synchronized (owner) {
                    countNetworkStates();
                }
                break;
            }
            case 23: {
                synchronized (owner) {
                    updateStateMap();
                }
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
                synchronized (owner) {
                    countCallDataStates();
                }
                break;
            }
            case 27: {
                synchronized (owner) {
                    updateCellInfo();
                }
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
}
