/*
 * Holds one radio cell's identity plus a growing history of signal samples, filled from Android
 * CellInfo records and serialised to JSON. getServingCellInfo and getNeighborCellInfoList split a
 * cell list by registration state and pass each record to fillPCellInfo. fillPCellInfo overwrites
 * the identity fields and appends only the readings that pass range checks. Integer.MAX_VALUE
 * marks an unknown identity field, and getJsonObject leaves such fields out. Each sample list is
 * emitted either as a value-to-count histogram or as its last value. getCellListSupportBGAndroid10
 * supplies the raw list and asks the platform for a fresh one when the cached list is stale.
 */
package com.bradania.android.sdk.Models.Passive;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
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
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;

import app.debug.NetworkUtils;
import app.events.SdkUtils;
import app.bradania.BradaNiaUtils;
import cell.LocationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PCellInfo {

    /**
     * Counter raised only through incrementVis and starting at 0; getJsonObject writes it only in
     * full mode, never when lastValueOnly is true.
     */
    private int vis;                    //int
    /**
     * Counter raised through incrementConnected; getJsonObject omits it while it is still 0, so a
     * zero count and an absent key mean the same thing.
     */
    private int connected;                    //int
    /**
     * A long so that an NR cell identity, which fillPCellInfo stores unreduced, fits.
     * Integer.MAX_VALUE means unknown, and getJsonObject also skips -1. The WCDMA, LTE and NR
     * sub-identifiers below are carved out of this value according to type.
     */
    private long cellId;                    //long
    /**
     * Holds the ARFCN, EARFCN, UARFCN or NRARFCN depending on the technology fillPCellInfo saw;
     * the CDMA branch never sets it, so a CDMA cell keeps the value it was constructed with.
     */
    private int channelNumber;              //int
    /**
     * Set by fillPCellInfo to "Gsm", "Lte", "Wcdma", "Cdma", "Nr" or "Tdscdma", and null for a
     * default instance. The sub-identifier derivation tests it with a case-sensitive contains,
     * while isValid compares it exactly.
     */
    private String type;                    //String
    /**
     * Every sample list keeps readings in arrival order, so the last element is the newest; put
     * methods append and nothing in this class removes entries.
     */
    private List<Integer> gsmRssi;          //List of Integers
    private int MCC;                        //int
    private int MNC;                        //int
    private int LAC;                        //int
    /**
     * Serving-connection counters with the same rule as connected: they start at 0, are raised
     * only by their increment methods and are left out of JSON while 0.
     */
    private int primaryServingConn;
    private int secondaryServingConn;

    /**
     * Filled only for LTE cells on API 30 and later; copy passes the same array reference to the
     * new object rather than duplicating it.
     */
    public int[] bands;

    /**
     * Tracking area code is set for LTE and NR, while LAC is set for GSM, WCDMA and TD-SCDMA; the
     * unused one stays at Integer.MAX_VALUE and is omitted from JSON.
     */
    private int TAC;                        //int
    /**
     * These six sub-identifiers have no setters: they are computed from cellId and type in the
     * constructor and recomputed at the start of getJsonObject, so changing cellId or type through
     * setters only shows up after serialising.
     */
    private int wcdmaCellId;
    private int wcdmaRnc;
    private int lteSectorId;
    private int lteENBId;
    private int nrENBId;
    private int nrCellId;
    /**
     * Per-technology physical or network identifiers, each Integer.MAX_VALUE until fillPCellInfo
     * sets it; getHash and isValid use them when cellId alone does not identify the cell.
     */
    private int GSMBsic;
    private int LTEPci;
    private int CdmaNetworkId;
    private int CdmaSystemId;
    private int WcdmaPsc;
    private int TdscdmaCpid;

    private List<Integer> gsmBer;          //List of Integers

    private List<Integer> gsmLevel;          //List of Integers

    private List<Integer> gsmTimingAdvance;          //List of Integers

    private List<Integer> lteRsrp;          //List of Integers

    private List<Integer> lteRsrq;          //List of Integers

    private List<Integer> lteRssnr;          //List of Integers

    private List<Integer> lteCqi;           //List of Integers

    private List<Integer> lteRssi;          //List of Integers

    private List<Integer> lteLevel;          //List of Integers

    private List<Integer> lteTimingAdvance;          //List of Integers

    private List<Integer> wcdmaRscp;          //List of Integers

    private List<Integer> tdscdmaRsrp;          //List of Integers

    private List<Integer> tdscdmaLevel;          //List of Integers

    private List<Integer> cdmaDbm;          //List of Integers

    private List<Integer> cdmaEcio;          //List of Integers

    private List<Integer> evdoSnr;          //List of Integers

    private List<Integer> cdmaLevel;          //List of Integers

    private List<Integer> nrSsRsrp;          //List of Integers

    private List<Integer> nrSsRsrq;          //List of Integers

    private List<Integer> nrSsSinr;          //List of Integers

    private List<Integer> nrCsiRsrp;          //List of Integers

    private List<Integer> nrCsiRsrq;          //List of Integers

    private List<Integer> nrCsiSinr;          //List of Integers

    private List<Integer> nrLevel;          //List of Integers

    /**
     * String forms of MCC and MNC, set only by the NR and TD-SCDMA branches of fillPCellInfo,
     * which never set the integer MCC and MNC; null means absent and keeps the key out of JSON.
     */
    private String MCCStr;
    private String MNCStr;
    private int NrPci;

    /**
     * Wall-clock milliseconds of the measurement, derived in fillPCellInfo from the record's
     * boot-relative timestamp; a boxed Long that stays null until a fill or copy sets it.
     */
    public Long timeStamp;

    public int getMCC() { return MCC; }

    public void setMCC(int MCC) {
        this.MCC = MCC;
    }

    public int getMNC() {
        return MNC;
    }

    public void setMNC(int MNC) {
        this.MNC = MNC;
    }

    public int getLAC() {
        return LAC;
    }

    public void setLAC(int LAC) {
        this.LAC = LAC;
    }

    public int getTAC() {
        return TAC;
    }

    public void setTAC(int TAC) {
        this.TAC = TAC;
    }

    public String getMCCStr() {
        return MCCStr;
    }

    public void setMCCStr(String MCCStr) {
        this.MCCStr = MCCStr;
    }

    public String getMNCStr() {
        return MNCStr;
    }

    public void setMNCStr(String MNCStr) {
        this.MNCStr = MNCStr;
    }

    public void setNrPci(int nrPci) {
        NrPci = nrPci;
    }

    public void setWcdmaPsc(int psc) {
        this.WcdmaPsc = psc;
    }

    public void setTdscdmaCpid(int cpid) {
        this.TdscdmaCpid = cpid;
    }

    public long getCellId() {
        return cellId;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public int getConnected() {
        return connected;
    }

    public String getType() {
        return type;
    }

    /**
     * Prefers the LTE physical cell id and falls back to the NR one, so for a cell with neither
     * the boxed Integer.MAX_VALUE is returned rather than null.
     */
    public Integer getPCI() {
        if (LTEPci != Integer.MAX_VALUE) {
            return LTEPci;
        }
        return NrPci;
    }

    /**
     * Builds the key only from identity fields, so samples, counters, MCC/MNC and area codes never
     * affect it. A cell with cellId 111, channel 222 and type "Lte", with no other ids set, hashes
     * the string "111-222-Lte-2147483647-2147483647-2147483647-2147483647-2147483647".
     */
    public String getHash() {
        return NetworkUtils.hashSha256(cellId + "-" + channelNumber + "-" + type + "-" + TdscdmaCpid + "-" + NrPci + "-" + GSMBsic
                + "-" + LTEPci + "-" + WcdmaPsc);
    }

    /**
     * Two objects are equal here when their identity hashes match, even if their sample histories
     * or counters differ; other must not be null because its getHash is called directly.
     */
    public boolean isEqual(PCellInfo other) {
        return getHash().contentEquals(other.getHash());
    }

    /**
     * These list getters return the internal lists themselves, so anything a caller adds or
     * removes changes this object and its later JSON output.
     */
    public List<Integer> getGsmRssiList() {
        return gsmRssi;
    }

    public List<Integer> getGsmBerList() {
        return gsmBer;
    }

    public List<Integer> getGsmLevelList() {
        return gsmLevel;
    }

    public List<Integer> getGsmTimingAdvanceList() {
        return gsmTimingAdvance;
    }

    public List<Integer> getCdmaDbmList() {
        return cdmaDbm;
    }

    public List<Integer> getCdmaEcioList() {
        return cdmaEcio;
    }

    public List<Integer> getEvdoSnrList() {
        return evdoSnr;
    }

    public List<Integer> getCdmaLevelList() {
        return cdmaLevel;
    }

    public List<Integer> getWcdmaRscpList() { return wcdmaRscp; }

    public List<Integer> getTdscdmaRsrpList() { return tdscdmaRsrp; }

    public List<Integer> getTdscdmaLevelList() { return tdscdmaLevel; }

    public List<Integer> getLteRsrpList() {
        return lteRsrp;
    }

    public List<Integer> getLteRsrqList() {
        return lteRsrq;
    }

    public List<Integer> getLteRssnrList() {
        return lteRssnr;
    }

    public List<Integer> getLteCqiList() {
        return lteCqi;
    }

    public List<Integer> getLteRssiList() {
        return lteRssi;
    }

    public List<Integer> getLteLevelList() {
        return lteLevel;
    }

    public List<Integer> getLteTimingAdvanceList() { return lteTimingAdvance; }

    public List<Integer> getNrSsSinrList() { return nrSsSinr; }

    public List<Integer> getNrSsRsrqList() { return nrSsRsrq; }

    public List<Integer> getNrSsRsrpList() { return nrSsRsrp; }

    public List<Integer> getNrCsiSinrList() { return nrCsiSinr; }

    public List<Integer> getNrCsiRsrqList() { return nrCsiRsrq; }

    public List<Integer> getNrCsiRsrpList() { return nrCsiRsrp; }

    public List<Integer> getNrLevelList() { return nrLevel; }

    /**
     * Returns null for a null or empty list, otherwise the last (latest) element. Every
     * single-value getter below follows the same pattern.
     */
    public Integer getGsmRssi() {
        return gsmRssi != null && !gsmRssi.isEmpty()? gsmRssi.get(gsmRssi.size() - 1) : null;
    }

    public Integer getGsmBer() {
        return gsmBer != null && !gsmBer.isEmpty()? gsmBer.get(gsmBer.size() - 1) : null;
    }

    public Integer getGsmLevel() {
        return gsmLevel != null && !gsmLevel.isEmpty()? gsmLevel.get(gsmLevel.size() - 1) : null;
    }

    public Integer getGsmTimingAdvance() {
        return gsmTimingAdvance != null && !gsmTimingAdvance.isEmpty()? gsmTimingAdvance.get(gsmTimingAdvance.size() - 1) : null;
    }

    public Integer getCdmaDbm() {
        return cdmaDbm != null && !cdmaDbm.isEmpty()? cdmaDbm.get(cdmaDbm.size() - 1) : null;
    }

    public Integer getCdmaEcio() {
        return cdmaEcio != null && !cdmaEcio.isEmpty()? cdmaEcio.get(cdmaEcio.size() - 1) : null;
    }

    public Integer getEvdoSnr() {
        return evdoSnr != null && !evdoSnr.isEmpty()? evdoSnr.get(evdoSnr.size() - 1) : null;
    }

    public Integer getCdmaLevel() {
        return cdmaLevel != null && !cdmaLevel.isEmpty()? cdmaLevel.get(cdmaLevel.size() - 1) : null;
    }

    public Integer getWcdmaRscp() { return wcdmaRscp != null && !wcdmaRscp.isEmpty()? wcdmaRscp.get(wcdmaRscp.size() - 1) : null; }

    public Integer getTdscdmaRsrp() { return tdscdmaRsrp != null && !tdscdmaRsrp.isEmpty()? tdscdmaRsrp.get(tdscdmaRsrp.size() - 1) : null; }

    public Integer getTdscdmaLevel() { return tdscdmaLevel != null && !tdscdmaLevel.isEmpty()? tdscdmaLevel.get(tdscdmaLevel.size() - 1) : null; }

    public Integer getLteRsrp() {
        return lteRsrp != null && !lteRsrp.isEmpty()? lteRsrp.get(lteRsrp.size() - 1) : null;
    }

    public Integer getLteRsrq() {
        return lteRsrq != null && !lteRsrq.isEmpty()? lteRsrq.get(lteRsrq.size() - 1) : null;
    }

    public Integer getLteRssnr() {
        return lteRssnr != null && !lteRssnr.isEmpty()? lteRssnr.get(lteRssnr.size() - 1) : null;
    }

    public Integer getLteCqi() {
        return lteCqi != null && !lteCqi.isEmpty()? lteCqi.get(lteCqi.size() - 1) : null;
    }

    public Integer getLteRssi() {
        return lteRssi != null && !lteRssi.isEmpty()? lteRssi.get(lteRssi.size() - 1) : null;
    }

    public Integer getLteLevel() {
        return lteLevel != null && !lteLevel.isEmpty()? lteLevel.get(lteLevel.size() - 1) : null;
    }

    public Integer getLteTimingAdvance() {
        return lteTimingAdvance != null && !lteTimingAdvance.isEmpty()? lteTimingAdvance.get(lteTimingAdvance.size() - 1) : null;
    }

    public Integer getNrSsSinr() { return nrSsSinr != null && !nrSsSinr.isEmpty()? nrSsSinr.get(nrSsSinr.size() - 1) : null; }

    public Integer getNrSsRsrq() { return nrSsRsrq != null && !nrSsRsrq.isEmpty()? nrSsRsrq.get(nrSsRsrq.size() - 1) : null; }

    public Integer getNrSsRsrp() { return nrSsRsrp != null && !nrSsRsrp.isEmpty()? nrSsRsrp.get(nrSsRsrp.size() - 1) : null; }

    public Integer getNrCsiSinr() { return nrCsiSinr != null && !nrCsiSinr.isEmpty()? nrCsiSinr.get(nrCsiSinr.size() - 1) : null; }

    public Integer getNrCsiRsrq() { return nrCsiRsrq != null && !nrCsiRsrq.isEmpty()? nrCsiRsrq.get(nrCsiRsrq.size() - 1) : null; }

    public Integer getNrCsiRsrp() { return nrCsiRsrp != null && !nrCsiRsrp.isEmpty()? nrCsiRsrp.get(nrCsiRsrp.size() - 1) : null; }

    public Integer getNrLevel() { return nrLevel != null && !nrLevel.isEmpty()? nrLevel.get(nrLevel.size() - 1) : null; }

    /**
     * Turns a sample list into a histogram mapping each value to how often it occurs. For example,
     * [-80, -80, -75] becomes {-80: 2, -75: 1}. A null list yields an empty array, and an
     * exception while counting is logged and the counts gathered so far are returned.
     */
    private SparseIntArray convertListToSparseIntArray(List<Integer> list) {
        SparseIntArray toReturn = new SparseIntArray();
        if (list == null) return toReturn;
        try {
            for (Integer i : list) {
                // Integer.MAX_VALUE is the lookup default that signals a value seen for the first
                // time, in which case its count starts at 1 instead of being incremented.
                int count = toReturn.get(i, Integer.MAX_VALUE);
                if (count == Integer.MAX_VALUE) {
                    toReturn.put(i, 1);
                } else {
                    toReturn.put(i, count + 1);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return toReturn;
    }

    /**
     * Full form of the serialisation, with vis included and every sample list written as a
     * histogram.
     */
    public JSONObject getJsonObject()
    {
        return getJsonObject(false);
    }

    /**
     * Recomputes the derived sub-identifiers, builds a histogram for each sample list, then writes
     * every known identity field and every non-empty sample set. In lastValueOnly mode a sample
     * key holds just the newest reading and vis is left out. In full mode a sample key holds the
     * histogram object.
     */
    public JSONObject getJsonObject(boolean lastValueOnly) {

        //set cellids
        if (type != null && type.contains("Wcdma")) {
            // For WCDMA the upper 16 bits give the RNC and the lower 16 the cell id; cellId
            // 0x00A1B2C3 yields wcdmaRnc 161 (0xA1) and wcdmaCellId 45763 (0xB2C3).
            wcdmaRnc = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 16) & 0xFFFF);
            wcdmaCellId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0xFFFF);
        } else if (type != null && type.contains("Lte")) {
            // For LTE everything above the low 8 bits is the eNB id and the low byte is the
            // sector; cellId 1715004 (0x1A2B3C) yields lteENBId 6699 (0x1A2B) and lteSectorId 60
            // (0x3C).
            lteENBId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 8));
            lteSectorId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0xFF);
        } else if (type != null && type.contains("Nr")) {
            // For NR the low 14 bits form the cell part and the rest the node part; cellId 49155
            // (3 * 16384 + 3) yields nrENBId 3 and nrCellId 3. When type matches none of the three
            // branches, the sub-identifiers keep their earlier values.
            nrENBId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 14));
            nrCellId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0x3FFF);
        }

        JSONObject json = new JSONObject();

        // All histograms are built before the try block; each one's length later decides whether
        // its key is written, and a non-empty histogram guarantees its source list has a last
        // element to read in lastValueOnly mode.
        JSONObject gsmRssiOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(gsmRssi));
        JSONObject nrCsiRsrpOb =        NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrCsiRsrp));
        JSONObject nrSsRsrpOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrSsRsrp));
        JSONObject tdscdmaRsrpOb =      NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(tdscdmaRsrp));
        JSONObject tdscdmaLevelOb =     NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(tdscdmaLevel));
        JSONObject gsmBerOb =           NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(gsmBer));
        JSONObject gsmLevelOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(gsmLevel));
        JSONObject gsmTimingAdvOb =     NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(gsmTimingAdvance));
        JSONObject cdmaDbmOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(cdmaDbm));
        JSONObject cdmaEcioOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(cdmaEcio));
        JSONObject evdoSnrOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(evdoSnr));
        JSONObject cdmaLevelOb =        NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(cdmaLevel));
        JSONObject lteRsrpOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteRsrp));
        JSONObject lteRsrqOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteRsrq));
        JSONObject lteRssnrOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteRssnr));
        JSONObject lteCqiOb =           NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteCqi));
        JSONObject lteRssiOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteRssi));
        JSONObject lteLevelOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteLevel));
        JSONObject lteTimingAdvOb =     NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(lteTimingAdvance));
        JSONObject wcdmaRscpOb =        NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(wcdmaRscp));
        JSONObject nrSsSinrOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrSsSinr));
        JSONObject nrSsRsrqOb =         NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrSsRsrq));
        JSONObject nrCsiSinrOb =        NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrCsiSinr));
        JSONObject nrCsiRsrqOb =        NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrCsiRsrq));
        JSONObject nrLevelOb =          NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(nrLevel));

        try {

            // Both Integer.MAX_VALUE and -1 are treated as an unknown cell id and keep the key
            // out.
            if (cellId != Integer.MAX_VALUE && cellId != -1) {
                json.put("cellId", cellId);
            }

            if (!lastValueOnly) {
                json.put("vis", vis);
            }

            // Written unconditionally; with org.json, putting a null value removes the key, so a
            // default instance carries no type key at all.
            json.put("type", type);

            if (wcdmaCellId != Integer.MAX_VALUE) {
                json.put("WcdmaCellId", wcdmaCellId);
            }

            if (wcdmaRnc != Integer.MAX_VALUE) {
                json.put("WcdmaRnc", wcdmaRnc);
            }

            if (lteSectorId != Integer.MAX_VALUE) {
                json.put("LteSectorId", lteSectorId);
            }

            if (lteENBId != Integer.MAX_VALUE) {
                json.put("LteENBId", lteENBId);
            }

            if (nrENBId != Integer.MAX_VALUE) {
                json.put("NrENBId", nrENBId);
            }

            if (nrCellId != Integer.MAX_VALUE) {
                json.put("NrCellId", nrCellId);
            }

            // Counters appear only once they are non-zero, so a receiver must read an absent key
            // as 0.
            if (connected != 0) {
                json.put("connected", connected);
            }

            if (GSMBsic != Integer.MAX_VALUE) {
                json.put("GsmBsic", GSMBsic);
            }

            if (LTEPci != Integer.MAX_VALUE) {
                json.put("LtePci", LTEPci);
            }

            if (CdmaNetworkId != Integer.MAX_VALUE) {
                json.put("CdmaNetworkId", CdmaNetworkId);
            }

            if (CdmaSystemId != Integer.MAX_VALUE) {
                json.put("CdmaSystemId", CdmaSystemId);
            }

            if (WcdmaPsc != Integer.MAX_VALUE) {
                json.put("WcdmaPsc", WcdmaPsc);
            }

            if (TdscdmaCpid != Integer.MAX_VALUE) {
                json.put("TdscdmaCpid", TdscdmaCpid);
            }

            if (channelNumber != Integer.MAX_VALUE) {
                json.put("chNum", channelNumber);
            }

            if (MCC != Integer.MAX_VALUE) {
                json.put("MCC", MCC);
            }

            if (MNC != Integer.MAX_VALUE) {
                json.put("MNC", MNC);
            }

            if (LAC != Integer.MAX_VALUE) {
                json.put("LAC", LAC);
            }

            if (TAC != Integer.MAX_VALUE) {
                json.put("TAC", TAC);
            }

            if (MCCStr != null) {
                json.put("MCCStr", MCCStr);
            }

            if (MNCStr != null) {
                json.put("MNCStr", MNCStr);
            }

            if (NrPci != Integer.MAX_VALUE) {
                json.put("NrPci", NrPci);
            }

            if (primaryServingConn != 0) {
                json.put("primaryServingConn", primaryServingConn);
            }

            if (secondaryServingConn != 0) {
                json.put("secondaryServingConn", secondaryServingConn);
            }

            // In lastValueOnly mode the newest raw sample is sent, not the most frequent one from
            // the histogram; for samples [2, 3, 3, 2] that is 2, not a tie between 2 and 3.
            if (gsmRssiOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("GsmRssi", gsmRssi.get(gsmRssi.size() - 1) );
                } else {
                    json.put("GsmRssi", gsmRssiOb);
                }
            }

            if (tdscdmaRsrpOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("TdscdmaRsrp", tdscdmaRsrp.get(tdscdmaRsrp.size() - 1) );
                } else {
                    json.put("TdscdmaRsrp", tdscdmaRsrpOb);
                }
            }

            if (tdscdmaLevelOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("TdscdmaLevel", tdscdmaLevel.get(tdscdmaLevel.size() - 1) );
                } else {
                    json.put("TdscdmaLevel", tdscdmaLevelOb);
                }
            }

            if (gsmBerOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("GsmBer", gsmBer.get(gsmBer.size() - 1) );
                } else {
                    json.put("GsmBer", gsmBerOb);
                }
            }

            if (gsmLevelOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("GsmLevel", gsmLevel.get(gsmLevel.size() - 1) );
                } else {
                    json.put("GsmLevel", gsmLevelOb);
                }
            }

            if (gsmTimingAdvOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("GsmTimingAdvance", gsmTimingAdvance.get(gsmTimingAdvance.size() - 1) );
                } else {
                    json.put("GsmTimingAdvance", gsmTimingAdvOb);
                }
            }

            if (cdmaDbmOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("CdmaDbm", cdmaDbm.get(cdmaDbm.size() - 1) );
                } else {
                    json.put("CdmaDbm", cdmaDbmOb);
                }
            }

            if (cdmaEcioOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("CdmaEcio", cdmaEcio.get(cdmaEcio.size() - 1) );
                } else {
                    json.put("CdmaEcio", cdmaEcioOb);
                }
            }

            if (evdoSnrOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("EvdoSnr", evdoSnr.get(evdoSnr.size() - 1) );
                } else {
                    json.put("EvdoSnr", evdoSnrOb);
                }
            }

            if (cdmaLevelOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("CdmaLevel", cdmaLevel.get(cdmaLevel.size() - 1) );
                } else {
                    json.put("CdmaLevel", cdmaLevelOb);
                }
            }

            if (lteRsrpOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteRsrp", lteRsrp.get(lteRsrp.size() - 1) );
                } else {
                    json.put("LteRsrp", lteRsrpOb);
                }
            }

            if (lteRsrqOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteRsrq", lteRsrq.get(lteRsrq.size() - 1) );
                } else {
                    json.put("LteRsrq", lteRsrqOb);
                }
            }

            if (lteRssnrOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteRssnr", lteRssnr.get(lteRssnr.size() - 1) );
                } else {
                    json.put("LteRssnr", lteRssnrOb);
                }
            }

            if (lteCqiOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteCqi", lteCqi.get(lteCqi.size() - 1) );
                } else {
                    json.put("LteCqi", lteCqiOb);
                }
            }

            if (lteRssiOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteRssi", lteRssi.get(lteRssi.size() - 1) );
                } else {
                    json.put("LteRssi", lteRssiOb);
                }
            }

            if (lteLevelOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteLevel", lteLevel.get(lteLevel.size() - 1) );
                } else {
                    json.put("LteLevel", lteLevelOb);
                }
            }

            if (lteTimingAdvOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("LteTimingAdvance", lteTimingAdvance.get(lteTimingAdvance.size() - 1) );
                } else {
                    json.put("LteTimingAdvance", lteTimingAdvOb);
                }
            }

            if (wcdmaRscpOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("WcdmaRscp", wcdmaRscp.get(wcdmaRscp.size() - 1) );
                } else {
                    json.put("WcdmaRscp", wcdmaRscpOb);
                }
            }

            if (nrSsSinrOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrSsSinr", nrSsSinr.get(nrSsSinr.size() - 1) );
                } else {
                    json.put("NrSsSinr", nrSsSinrOb);
                }
            }

            if (nrSsRsrqOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrSsRsrq", nrSsRsrq.get(nrSsRsrq.size() - 1) );
                } else {
                    json.put("NrSsRsrq", nrSsRsrqOb);
                }
            }

            if (nrCsiSinrOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrCsiSinr", nrCsiSinr.get(nrCsiSinr.size() - 1) );
                } else {
                    json.put("NrCsiSinr", nrCsiSinrOb);
                }
            }

            if (nrCsiRsrqOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrCsiRsrq", nrCsiRsrq.get(nrCsiRsrq.size() - 1) );
                } else {
                    json.put("NrCsiRsrq", nrCsiRsrqOb);
                }
            }

            if (nrLevelOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrLevel", nrLevel.get(nrLevel.size() - 1) );
                } else {
                    json.put("NrLevel", nrLevelOb);
                }
            }

            if (nrCsiRsrpOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrCsiRsrp", nrCsiRsrp.get(nrCsiRsrp.size() - 1) );
                } else {
                    json.put("NrCsiRsrp", nrCsiRsrpOb);
                }
            }

            if (nrSsRsrpOb.length() > 0) {
                if (lastValueOnly) {
                    json.put("NrSsRsrp", nrSsRsrp.get(nrSsRsrp.size() - 1) );
                } else {
                    json.put("NrSsRsrp", nrSsRsrpOb);
                }
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Covers only a subset of fields and the raw GSM RSSI list, so it is not a full dump of
        // the object.
        return "PCellInfo{vis=" + vis + ", cellId=" + cellId + ", channelNumber=" + channelNumber + ", type='" + type
                + "', GsmRssi=" + gsmRssi + ", MCC=" + MCC + ", MNC=" + MNC + ", LAC=" + LAC + ", TAC=" + TAC + "}";
    }

    /**
     * Sets every identity field to Integer.MAX_VALUE and every counter to 0, creates an empty list
     * for each sample type and derives the WCDMA, LTE or NR sub-identifiers from cellId when type
     * names one of those technologies.
     */
    public PCellInfo (long cellId, String type, int channelNumber) {
        this.cellId = cellId;
        this.type = type;
        vis = 0;
        connected = 0;
        primaryServingConn = 0;
        secondaryServingConn = 0;
        TdscdmaCpid = Integer.MAX_VALUE;
        WcdmaPsc = Integer.MAX_VALUE;
        CdmaSystemId = Integer.MAX_VALUE;
        CdmaNetworkId = Integer.MAX_VALUE;
        LTEPci = Integer.MAX_VALUE;
        GSMBsic = Integer.MAX_VALUE;
        TAC = Integer.MAX_VALUE;
        LAC = Integer.MAX_VALUE;
        MNC = Integer.MAX_VALUE;
        MCC = Integer.MAX_VALUE;
        NrPci = Integer.MAX_VALUE;
        MNCStr = null;
        MCCStr = null;
        this.channelNumber = channelNumber;
        gsmRssi = new ArrayList<>();
        nrCellId = Integer.MAX_VALUE;
        nrENBId = Integer.MAX_VALUE;
        lteSectorId = Integer.MAX_VALUE;
        lteENBId = Integer.MAX_VALUE;
        wcdmaCellId = Integer.MAX_VALUE;
        wcdmaRnc = Integer.MAX_VALUE;

        // Same derivation as at the start of getJsonObject. It is repeated here so that copy,
        // which passes cellId and type into this constructor, gets the LTE and NR sub-identifiers
        // without assigning them itself.
        if (type != null && type.contains("Wcdma")) {
            this.wcdmaRnc = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 16) & 0xFFFF);
            this.wcdmaCellId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0xFFFF);
        } else if (type != null && type.contains("Lte")) {
            this.lteENBId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 8));
            this.lteSectorId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0xFF);
        } else if (type != null && type.contains("Nr")) {
            this.nrENBId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId >> 14));
            this.nrCellId = cellId == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ((cellId) & 0x3FFF);
        }

        nrCsiRsrp = new ArrayList<>();
        nrSsRsrp = new ArrayList<>();
        tdscdmaRsrp = new ArrayList<>();
        tdscdmaLevel = new ArrayList<>();
        gsmBer = new ArrayList<>();
        gsmLevel = new ArrayList<>();
        gsmTimingAdvance = new ArrayList<>();
        cdmaDbm = new ArrayList<>();
        cdmaEcio = new ArrayList<>();
        evdoSnr = new ArrayList<>();
        cdmaLevel = new ArrayList<>();
        lteRsrp = new ArrayList<>();
        lteRsrq = new ArrayList<>();
        lteRssnr = new ArrayList<>();
        lteCqi = new ArrayList<>();
        lteRssi = new ArrayList<>();
        lteLevel = new ArrayList<>();
        lteTimingAdvance = new ArrayList<>();
        wcdmaRscp = new ArrayList<>();
        nrSsSinr = new ArrayList<>();
        nrSsRsrq = new ArrayList<>();
        nrCsiSinr = new ArrayList<>();
        nrCsiRsrq = new ArrayList<>();
        nrLevel = new ArrayList<>();
    }

    /**
     * Produces a fully unknown cell with null type; fillPCellInfo or direct field assignment is
     * expected to fill it in.
     */
    public PCellInfo () {
        this(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
    }

    /**
     * A known cellId is enough. Otherwise a technology-specific secondary identifier must be set:
     * for "Gsm" the BSIC or either CDMA id, for "Wcdma" the PSC, for "Tdscdma" the CPID and for
     * "Lte" the PCI. "Nr" and "Cdma" cells therefore need a cellId to count as valid. type must be
     * non-null when cellId is unknown, since contentEquals is called on it.
     */
    public boolean isValid() {
        if (cellId != Integer.MAX_VALUE) {
            return true;
        } else if (type.contentEquals("Gsm") && (GSMBsic != Integer.MAX_VALUE || CdmaNetworkId != Integer.MAX_VALUE || CdmaSystemId != Integer.MAX_VALUE)) {
            return true;
        } else if (type.contentEquals("Wcdma") && WcdmaPsc != Integer.MAX_VALUE) {
            return true;
        } else if (type.contentEquals("Tdscdma") && TdscdmaCpid != Integer.MAX_VALUE) {
            return true;
        } else if (type.contentEquals("Lte") && LTEPci != Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for null input; otherwise builds a new instance whose sample lists are fresh
     * ArrayLists holding the same values, so appending to the copy leaves the original untouched.
     */
    public static PCellInfo copy(PCellInfo copied) {
        if (copied == null) return null;
        // The constructor derives the LTE and NR sub-identifiers from cellId and type, which is
        // why those four fields are not assigned below while the WCDMA pair is.
        PCellInfo toReturn = new PCellInfo(copied.cellId, copied.type, copied.channelNumber);
        toReturn.timeStamp = copied.timeStamp;
        toReturn.vis = copied.vis;
        toReturn.connected = copied.connected;
        toReturn.cellId = copied.cellId;
        toReturn.channelNumber = copied.channelNumber;
        toReturn.type = copied.type;
        toReturn.MCC = copied.MCC;
        toReturn.MNC = copied.MNC;
        toReturn.LAC = copied.LAC;
        toReturn.primaryServingConn = copied.primaryServingConn;
        toReturn.secondaryServingConn = copied.secondaryServingConn;
        toReturn.TAC = copied.TAC;
        toReturn.MCCStr = copied.MCCStr;
        toReturn.MNCStr = copied.MNCStr;
        toReturn.NrPci = copied.NrPci;
        toReturn.gsmRssi = new ArrayList<>(copied.gsmRssi);
        toReturn.tdscdmaRsrp = new ArrayList<>(copied.tdscdmaRsrp);
        toReturn.tdscdmaLevel = new ArrayList<>(copied.tdscdmaLevel);
        toReturn.gsmBer = new ArrayList<>(copied.gsmBer);
        toReturn.gsmLevel = new ArrayList<>(copied.gsmLevel);
        toReturn.gsmTimingAdvance = new ArrayList<>(copied.gsmTimingAdvance);
        toReturn.cdmaDbm = new ArrayList<>(copied.cdmaDbm);
        toReturn.cdmaEcio = new ArrayList<>(copied.cdmaEcio);
        toReturn.evdoSnr = new ArrayList<>(copied.evdoSnr);
        toReturn.cdmaLevel = new ArrayList<>(copied.cdmaLevel);
        toReturn.lteRsrp = new ArrayList<>(copied.lteRsrp);
        toReturn.lteRsrq = new ArrayList<>(copied.lteRsrq);
        toReturn.lteRssnr = new ArrayList<>(copied.lteRssnr);
        toReturn.lteCqi = new ArrayList<>(copied.lteCqi);
        toReturn.lteRssi = new ArrayList<>(copied.lteRssi);
        toReturn.lteLevel = new ArrayList<>(copied.lteLevel);
        toReturn.lteTimingAdvance = new ArrayList<>(copied.lteTimingAdvance);
        toReturn.wcdmaRscp = new ArrayList<>(copied.wcdmaRscp);
        toReturn.nrSsSinr = new ArrayList<>(copied.nrSsSinr);
        toReturn.nrSsRsrq = new ArrayList<>(copied.nrSsRsrq);
        toReturn.nrCsiSinr = new ArrayList<>(copied.nrCsiSinr);
        toReturn.nrCsiRsrq = new ArrayList<>(copied.nrCsiRsrq);
        toReturn.nrLevel = new ArrayList<>(copied.nrLevel);
        toReturn.nrCsiRsrp = new ArrayList<>(copied.nrCsiRsrp);
        toReturn.nrSsRsrp = new ArrayList<>(copied.nrSsRsrp);
        toReturn.wcdmaCellId = copied.wcdmaCellId;
        toReturn.wcdmaRnc = copied.wcdmaRnc;
        toReturn.GSMBsic = copied.GSMBsic;
        toReturn.LTEPci = copied.LTEPci;
        toReturn.CdmaNetworkId = copied.CdmaNetworkId;
        toReturn.CdmaSystemId = copied.CdmaSystemId;
        toReturn.WcdmaPsc = copied.WcdmaPsc;
        toReturn.TdscdmaCpid = copied.TdscdmaCpid;
        // The bands array is assigned by reference, so both objects see any change made to its
        // elements.
        toReturn.bands = copied.bands;
        return toReturn;
    }

    // On Android 10+ a missing or stale (3 s and older) cell list is refreshed through
    // requestCellInfoUpdate, waiting up to 500 ms for the callback.
    public static List<CellInfo> getCellListSupportBGAndroid10(Context context, TelephonyManager tm) {
        // One-element arrays act as mutable holders, so the list and the done flag can be handed
        // to CellInfoListener and still be read by this method afterwards.
        boolean[] timeDone = {false};
        List<CellInfo>[] cells = new List[]{null};

        try {
            // A failure from getAllCellInfo is swallowed and leaves the holder null; the code
            // below then either returns null directly or relies on the requested update.
            cells[0] = tm.getAllCellInfo();
        } catch (Exception e) {
        }

        try {
            int sdkLevel = android.os.Build.VERSION.SDK_INT;
            // Below API 29 no refresh is attempted and the platform's list, possibly null, is
            // returned as is.
            if (sdkLevel < Build.VERSION_CODES.Q) {
                return cells[0];
            }
            if (cells[0] != null && cells[0].size() >= 1) {
                long age;
                // On API 30 and later the first record's millisecond timestamp, which shares the
                // elapsedRealtime base, gives the list's age; only the first entry is checked.
                if (sdkLevel >= 30) {
                    age = SystemClock.elapsedRealtime() - cells[0].get(0).getTimestampMillis();
                } else {
                    TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - cells[0].get(0).getTimeStamp(), TimeUnit.NANOSECONDS);
                    age = 0;
                }
                // A list whose first record is younger than 3000 ms is returned without contacting
                // the modem, for example one timestamped 1200 ms ago.
                if (age < 3000) {
                    return cells[0];
                }
            }
            // The callback is delivered on the main executor; an exception while requesting falls
            // back to whatever list was already fetched.
            tm.requestCellInfoUpdate(context.getMainExecutor(), new CellInfoListener(cells, timeDone));
        } catch (Exception e) {
            return cells[0];
        }

        // The calling thread polls every 5 ms for at most 500 ms. Because the callback runs on the
        // main executor, the flag can only flip during the wait when the caller is off the main
        // thread; on the main thread the full 500 ms elapse first.
        long timeoutTime = System.currentTimeMillis() + 500;
        try {
            while (System.currentTimeMillis() < timeoutTime && !timeDone[0]) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
        }
        return cells[0];
    }

    /**
     * Builds a sample with every field populated. It starts from the default constructor and sets
     * type afterwards, so the sub-identifiers are assigned by hand here. getJsonObject then
     * recomputes the LTE pair from cellId 111, giving lteENBId 0 (111 >> 8) and lteSectorId 111,
     * not 12.
     */
    public static PCellInfo getDummyObject() {
        PCellInfo toReturn = new PCellInfo();
        toReturn.vis = 2;
        toReturn.connected = 2;
        toReturn.cellId = 111;
        toReturn.channelNumber = 222;
        toReturn.type = "Lte";
        toReturn.MCC = 12;
        toReturn.MNC = 12;
        toReturn.LAC = 12;
        toReturn.primaryServingConn = 22;
        toReturn.secondaryServingConn = 22;
        toReturn.TAC = 22;
        toReturn.MCCStr = "11";
        toReturn.MNCStr = "22";
        toReturn.NrPci = 123;
        toReturn.wcdmaRnc = 12;
        toReturn.wcdmaCellId = 12;
        toReturn.lteENBId = 12;
        toReturn.lteSectorId = 12;
        toReturn.nrENBId = 12;
        toReturn.nrCellId = 12;
        toReturn.GSMBsic = 12;
        toReturn.LTEPci = 12;
        toReturn.CdmaNetworkId = 12;
        toReturn.CdmaSystemId = 12;
        toReturn.WcdmaPsc = 12;
        toReturn.TdscdmaCpid = 12;
        // Each sample type gets readings 2 then 3, so the full JSON shows histograms of {2: 1, 3:
        // 1}, while lastValueOnly mode shows 3.
        toReturn.putGsmRssi(2);
        toReturn.putGsmRssi(3);
        toReturn.putTdscdmaRsrp(2);
        toReturn.putTdscdmaRsrp(3);
        toReturn.putTdscdmaLevel(2);
        toReturn.putTdscdmaLevel(3);
        toReturn.putGsmBer(2);
        toReturn.putGsmBer(3);
        toReturn.putGsmLevel(2);
        toReturn.putGsmLevel(3);
        toReturn.putGsmTimingAdvance(2);
        toReturn.putGsmTimingAdvance(3);
        toReturn.putCdmaDbm(2);
        toReturn.putCdmaDbm(3);
        toReturn.putCdmaEcio(2);
        toReturn.putCdmaEcio(3);
        toReturn.putEvdoSnr(2);
        toReturn.putEvdoSnr(3);
        toReturn.putCdmaLevel(2);
        toReturn.putCdmaLevel(3);
        toReturn.putLteRsrp(2);
        toReturn.putLteRsrp(3);
        toReturn.putLteRsrq(2);
        toReturn.putLteRsrq(3);
        toReturn.putLteRssnr(2);
        toReturn.putLteRssnr(3);
        toReturn.putLteCqi(2);
        toReturn.putLteCqi(3);
        toReturn.putLteRssi(2);
        toReturn.putLteRssi(3);
        toReturn.putLteLevel(2);
        toReturn.putLteLevel(3);
        toReturn.putLteTimingAdvance(2);
        toReturn.putLteTimingAdvance(3);
        toReturn.putWcdmaRscp(2);
        toReturn.putWcdmaRscp(3);
        toReturn.putNrSsRsrq(2);
        toReturn.putNrSsRsrq(3);
        toReturn.putNrCsiSinr(2);
        toReturn.putNrCsiSinr(3);
        toReturn.putNrCsiRsrq(2);
        toReturn.putNrCsiRsrq(3);
        toReturn.putNrLevel(2);
        toReturn.putNrLevel(3);
        toReturn.putNrCsiRsrp(2);
        toReturn.putNrCsiRsrp(3);
        toReturn.putNrSsRsrp(2);
        toReturn.putNrSsRsrp(3);
        toReturn.putNrSsSinr(2);
        toReturn.putNrSsSinr(3);
        return toReturn;
    }

    /**
     * Returns null for a null or empty input. Otherwise it returns one object per record that is
     * not registered, each filled from a blank unknown cell, and an empty list when every record
     * is registered.
     */
    public static List<PCellInfo> getNeighborCellInfoList(List<CellInfo> cellInfoList) {
        List<PCellInfo> toReturn = new ArrayList<>();
        if (cellInfoList == null) return null;
        try {
            // Works on a snapshot of the caller's list, so additions or removals made to that list
            // during the loop do not disturb the iteration.
            List<CellInfo> ciListCopy = new ArrayList<>(cellInfoList);
            if (ciListCopy.isEmpty()) return null;
            for (CellInfo ci : ciListCopy) {
                if (!ci.isRegistered()) {
                    PCellInfo cell = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
                    PCellInfo.fillPCellInfo(ci, cell);
                    toReturn.add(cell);
                }
            }
            return toReturn;
        } catch (Exception e) {
            EDebug.l(e);
            return toReturn;
        }
    }

    /**
     * Fills a blank cell from the first registered record only; later registered entries, as on
     * multi-SIM devices, are ignored.
     */
    public static PCellInfo getServingCellInfo(List<CellInfo> cellInfoList) {
        PCellInfo toReturn = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
        if (cellInfoList == null) return null;
        try {
            List<CellInfo> ciListCopy = new ArrayList<>(cellInfoList);
            if (ciListCopy.isEmpty()) return null;
            for (CellInfo ci : ciListCopy) {
                if (ci.isRegistered()) {
                    PCellInfo.fillPCellInfo(ci, toReturn);
                    break;
                }
            }
            // A result whose channel and cell id are both still unknown is discarded, so an input
            // with no registered record yields null rather than an empty object.
            if (toReturn.getChannelNumber()!=Integer.MAX_VALUE || toReturn.getCellId()!=Integer.MAX_VALUE) return toReturn;
            else return null;
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * Dispatches on the record's concrete class, overwrites the identity fields and appends one
     * sample per accepted reading. Calling it repeatedly on the same object accumulates history
     * rather than replacing it. A record of an unhandled class, or an NR or TD-SCDMA record below
     * API 29, changes only timeStamp.
     */
    public static void fillPCellInfo(CellInfo ci, PCellInfo toFill) {
        // getTimeStamp is in nanoseconds since boot, so dividing the difference by 1,000,000 gives
        // the age in ms. A record taken 2,000,000,000 ns ago gets a wall-clock timestamp 2000 ms
        // before now.
        final Long elapsedTime = (SystemClock.elapsedRealtimeNanos() - ci.getTimeStamp())/1_000_000L;
        toFill.timeStamp = System.currentTimeMillis() - elapsedTime;
        if (ci instanceof CellInfoGsm) {
            CellInfoGsm cig = (CellInfoGsm) ci;
            CellIdentityGsm cid = cig.getCellIdentity();
            int sdkLevel = android.os.Build.VERSION.SDK_INT;
            toFill.setChannelNumber(cid.getArfcn());
            toFill.setGSMBsic(cid.getBsic());
            CellSignalStrengthGsm cs = cig.getCellSignalStrength();
            toFill.setLAC(cid.getLac());
            toFill.setMCC(cid.getMcc());
            toFill.setMNC(cid.getMnc());
            toFill.setType("Gsm");
            toFill.setCellId(cid.getCid());
            // The dBm reading is stored if the validator accepts it; otherwise the ASU level is
            // decoded and stored if that succeeds, and when both return null no RSSI sample is
            // added.
            if (BradaNiaUtils.validateRssiRange(cs.getDbm()) != null) {
                toFill.putGsmRssi(cs.getDbm());
            } else if (BradaNiaUtils.decodeGainCode(cs.getAsuLevel()) != null) {
                toFill.putGsmRssi(BradaNiaUtils.decodeGainCode(cs.getAsuLevel()));
            }
            // Bit error rate is read only on API 29 and later; level and timing advance are
            // recorded on every version if their range checks pass.
            if (sdkLevel >= 29) {
                if (BradaNiaUtils.validateLevel0To7(cs.getBitErrorRate()) != null) {
                    toFill.putGsmBer(cs.getBitErrorRate());
                }
            }
            if (BradaNiaUtils.validateLevel0To4Alt(cs.getLevel()) != null) {
                toFill.putGsmLevel(cs.getLevel());
            }
            if (BradaNiaUtils.validateRange0To219(cs.getTimingAdvance()) != null) {
                toFill.putGsmTimingAdvance(cs.getTimingAdvance());
            }

        } else if (ci instanceof CellInfoLte) {
            CellInfoLte cil = (CellInfoLte) ci;
            CellIdentityLte cid = cil.getCellIdentity();
            int sdkLevel = android.os.Build.VERSION.SDK_INT;
            toFill.setChannelNumber(cid.getEarfcn());
            CellSignalStrengthLte cs = cil.getCellSignalStrength();
            toFill.setTAC(cid.getTac());
            toFill.setMCC(cid.getMcc());
            toFill.setMNC(cid.getMnc());
            toFill.setType("Lte");
            // LTE stores the full cell identity in cellId; getJsonObject later splits it into eNB
            // and sector parts.
            toFill.setCellId(cid.getCi());
            toFill.setLTEPci(cid.getPci());

            // Band numbers are read only on API 30 and later; on older versions bands keeps its
            // previous value, which is null for a new object.
            if (sdkLevel >= 30) {
                toFill.bands = cid.getBands();
            }

            // RSRP prefers the direct reading and falls back to a value converted from the ASU
            // level, mirroring the GSM RSSI fallback.
            if (SdkUtils.boxIfNeg140ToNeg44(cs.getRsrp()) != null) {
                toFill.putLteRsrp(cs.getRsrp());
            } else if (SdkUtils.convertCode0To97(cs.getAsuLevel()) != null) {
                toFill.putLteRsrp(SdkUtils.convertCode0To97(cs.getAsuLevel()));
            }
            if (SdkUtils.boxIfNeg20ToNeg3(cs.getRsrq()) != null) {
                toFill.putLteRsrq(cs.getRsrq());
            }
            // The raw RSSNR is divided by 10 using integer division before both the range check
            // and storage, so 125 becomes 12 and -35 becomes -3 (truncation toward zero).
            if (SdkUtils.boxIfNeg10To40(cs.getRssnr() / 10) != null) {
                toFill.putLteRssnr(cs.getRssnr() / 10);
            }
            if (SdkUtils.boxIf0To15(cs.getCqi()) != null) {
                toFill.putLteCqi(cs.getCqi());
            }
            // RSSI exists as a separate LTE reading only on API 29 and later, so it is gated while
            // the other LTE readings are not.
            if (sdkLevel >= 29) {
                if (SdkUtils.boxIfNeg113ToNeg51(cs.getRssi()) != null) {
                    toFill.putLteRssi(cs.getRssi());
                }
            }
            if (SdkUtils.boxIfOrdinal0To4(cs.getLevel()) != null) {
                toFill.putLteLevel(cs.getLevel());
            }
            if (SdkUtils.boxIf0To1282(cs.getTimingAdvance()) != null) {
                toFill.putLteTimingAdvance(cs.getTimingAdvance());
            }

        } else if (ci instanceof CellInfoWcdma) {
            CellInfoWcdma cil = (CellInfoWcdma) ci;
            CellIdentityWcdma cid = cil.getCellIdentity();
            toFill.setChannelNumber(cid.getUarfcn());
            CellSignalStrengthWcdma cs = cil.getCellSignalStrength();
            toFill.setLAC(cid.getLac());
            toFill.setMCC(cid.getMcc());
            toFill.setMNC(cid.getMnc());
            toFill.setType("Wcdma");
            toFill.setCellId(cid.getCid());
            toFill.setWcdmaPsc(cid.getPsc());

            // The single WCDMA strength list is fed from the dBm reading, or from the ASU level
            // mapped through SdkUtils when the dBm value is rejected.
            if (SdkUtils.boxIfNeg120ToNeg24(cs.getDbm()) != null) {
                toFill.putWcdmaRscp(cs.getDbm());
            } else if (SdkUtils.mapRange0To96(cs.getAsuLevel()) != null) {
                toFill.putWcdmaRscp(SdkUtils.mapRange0To96(cs.getAsuLevel()));
            }

        } else if (ci instanceof CellInfoCdma) {
            // CDMA identifies the cell by base station id plus network and system ids and never
            // sets a channel number.
            CellInfoCdma cic = (CellInfoCdma) ci;
            CellIdentityCdma cid = cic.getCellIdentity();
            toFill.setType("Cdma");
            CellSignalStrengthCdma cs = cic.getCellSignalStrength();
            toFill.setCellId(cid.getBasestationId());
            toFill.setCdmaNetworkId(cid.getNetworkId());
            toFill.setCdmaSystemId(cid.getSystemId());
            // The first plausible value among the CDMA dBm, EV-DO dBm and generic dBm readings is
            // stored, so at most one sample is added per call; Ec/Io uses the same first-valid
            // order with CDMA before EV-DO.
            if (LocationUtils.validateCdmaDbm(cs.getCdmaDbm()) != null) {
                toFill.putCdmaDbm(cs.getCdmaDbm());
            } else if (LocationUtils.validateCdmaDbm(cs.getEvdoDbm()) != null) {
                toFill.putCdmaDbm(cs.getEvdoDbm());
            } else if (LocationUtils.validateCdmaDbm(cs.getDbm()) != null) {
                toFill.putCdmaDbm(cs.getDbm());
            }
            if (LocationUtils.validateCdmaEcio(cs.getCdmaEcio()) != null) {
                toFill.putCdmaEcio(cs.getCdmaEcio());
            } else if (LocationUtils.validateCdmaEcio(cs.getEvdoEcio()) != null) {
                toFill.putCdmaEcio(cs.getEvdoEcio());
            }
            if (LocationUtils.validateEvdoSnr(cs.getEvdoSnr()) != null) {
                toFill.putEvdoSnr(cs.getEvdoSnr());
            }
            if (LocationUtils.validateCdmaLevel(cs.getLevel()) != null) {
                toFill.putCdmaLevel(cs.getLevel());
            }

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr) {
            // The identity is checked to be a CellIdentityNr before any field is read; otherwise
            // no NR fields at all are written apart from timeStamp.
            CellIdentity ci_ = ((CellInfoNr)ci).getCellIdentity();
            if (ci_ instanceof CellIdentityNr) {
                CellIdentityNr cid = (CellIdentityNr) ci_;
                toFill.setChannelNumber(cid.getNrarfcn());
                toFill.setTAC(cid.getTac());
                // NR fills only the string MCC and MNC, so the integer MCC and MNC keep their
                // previous values, which are unknown for a new object.
                toFill.setMCCStr(cid.getMccString());
                toFill.setMNCStr(cid.getMncString());
                toFill.setType("Nr");
                CellSignalStrengthNr cs = (CellSignalStrengthNr) ((CellInfoNr) ci).getCellSignalStrength();
                // An unavailable NCI is mapped to the class's Integer.MAX_VALUE sentinel so that
                // getJsonObject, getServingCellInfo and isValid treat it as unknown.
                toFill.setCellId(cid.getNci() == CellInfo.UNAVAILABLE_LONG ? Integer.MAX_VALUE : cid.getNci());
                toFill.setNrPci(cid.getPci());
                if (LocationUtils.validateNrSsSinr(cs.getSsSinr()) != null) {
                    toFill.putNrSsSinr(cs.getSsSinr());
                }
                if (LocationUtils.validateNrSsRsrq(cs.getSsRsrq()) != null) {
                    toFill.putNrSsRsrq(cs.getSsRsrq());
                }
                // SS-RSRP falls back to the generic dBm reading. CSI-RSRP below is checked with
                // the same RSRP validator but has no fallback.
                if (LocationUtils.validateNrRsrp(cs.getSsRsrp()) != null) {
                    toFill.putNrSsRsrp(cs.getSsRsrp());
                } else if (LocationUtils.validateNrRsrp(cs.getDbm()) != null) {
                    toFill.putNrSsRsrp(cs.getDbm());
                }
                if (LocationUtils.validateNrCsiSinr(cs.getCsiSinr()) != null) {
                    toFill.putNrCsiSinr(cs.getCsiSinr());
                }
                if (LocationUtils.validateNrCsiRsrq(cs.getCsiRsrq()) != null) {
                    toFill.putNrCsiRsrq(cs.getCsiRsrq());
                }
                if (LocationUtils.validateNrRsrp(cs.getCsiRsrp()) != null) {
                    toFill.putNrCsiRsrp(cs.getCsiRsrp());
                }
                if (LocationUtils.validateNrLevel(cs.getLevel()) != null) {
                    toFill.putNrLevel(cs.getLevel());
                }
            }

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoTdscdma) {
            // TD-SCDMA, like NR, fills only the string MCC and MNC and records its CPID for
            // isValid and getHash.
            CellIdentityTdscdma cid = ((CellInfoTdscdma)ci).getCellIdentity();
            toFill.setChannelNumber(cid.getUarfcn());
            toFill.setLAC(cid.getLac());
            toFill.setMCCStr(cid.getMccString());
            toFill.setMNCStr(cid.getMncString());
            toFill.setType("Tdscdma");
            CellSignalStrengthTdscdma cs =  ((CellInfoTdscdma)ci).getCellSignalStrength();
            toFill.setCellId(cid.getCid());
            toFill.setTdscdmaCpid(cid.getCpid());
            // The RSCP reading is stored in the tdscdmaRsrp list, falling back to the generic dBm
            // reading when RSCP is rejected.
            if (BradaNiaUtils.validateRssiDbm(cs.getRscp()) != null) {
                toFill.putTdscdmaRsrp(cs.getRscp());
            } else if (BradaNiaUtils.validateRssiDbm(cs.getDbm()) != null) {
                toFill.putTdscdmaRsrp(cs.getDbm());
            }
            if (BradaNiaUtils.validateLevel0To4(cs.getLevel()) != null) {
                toFill.putTdscdmaLevel(cs.getLevel());
            }
        }
    }

    /**
     * Changing cellId or type does not update the derived sub-identifiers until getJsonObject
     * recomputes them.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setCdmaNetworkId(int cdmaNetworkId) {
        this.CdmaNetworkId = cdmaNetworkId;
    }

    public void setCdmaSystemId(int cdmaSystemId) {
        this.CdmaSystemId = cdmaSystemId;
    }

    public void setGSMBsic(int GSMBsic) {
        this.GSMBsic = GSMBsic;
    }

    public void setLTEPci(int LTEPci) {
        this.LTEPci = LTEPci;
    }

    /**
     * Counters only ever grow; nothing in this class resets them, and copy carries them over to
     * the new object.
     */
    public void incrementVis() {
        vis++;
    }

    public void incrementConnected() {
        connected++;
    }

    public void incrementPrimaryServingConn() {
        primaryServingConn++;
    }

    public void incrementSecondaryServingConn() {
        secondaryServingConn++;
    }

    /**
     * Each put method appends one sample with no limit and no deduplication; repeated values
     * become higher counts in the JSON histogram.
     */
    public void putGsmRssi(int GsmRssi) {
        this.gsmRssi.add(GsmRssi);
    }

    public void putGsmBer(int GsmBer) {
        this.gsmBer.add(GsmBer);
    }

    public void putGsmLevel(int GsmLevel) {
        this.gsmLevel.add(GsmLevel);
    }

    public void putGsmTimingAdvance(int GsmTimingAdvance) {
        this.gsmTimingAdvance.add(GsmTimingAdvance);
    }

    public void putLteRsrp(int lteRsrp) {
        this.lteRsrp.add(lteRsrp);
    }

    public void putLteRsrq(int lteRsrq) {
        this.lteRsrq.add(lteRsrq);
    }

    public void putLteRssnr(int lteRssnr) {
        this.lteRssnr.add(lteRssnr);
    }

    public void putWcdmaRscp(int wcdmaRscp) {
        this.wcdmaRscp.add(wcdmaRscp);
    }

    public void putLteCqi(int lteCqi) {
        this.lteCqi.add(lteCqi);
    }

    public void putLteRssi(int lteRssi) {
        this.lteRssi.add(lteRssi);
    }

    public void putLteLevel(int lteLevel) {
        this.lteLevel.add(lteLevel);
    }

    public void putLteTimingAdvance(int lteTimingAdvance) {
        this.lteTimingAdvance.add(lteTimingAdvance);
    }

    public void putCdmaDbm(int cdmaDbm) {
        this.cdmaDbm.add(cdmaDbm);
    }

    public void putCdmaEcio(int cdmaEcio) {
        this.cdmaEcio.add(cdmaEcio);
    }

    public void putEvdoSnr(int evdoSnr) {
        this.evdoSnr.add(evdoSnr);
    }

    public void putCdmaLevel(int cdmaLevel) {
        this.cdmaLevel.add(cdmaLevel);
    }

    public void putNrSsRsrp(int nrSsRsrp) {
        this.nrSsRsrp.add(nrSsRsrp);
    }

    public void putNrSsRsrq(int nrSsRsrq) {
        this.nrSsRsrq.add(nrSsRsrq);
    }

    public void putNrSsSinr(int nrSsSinr) {
        this.nrSsSinr.add(nrSsSinr);
    }

    public void putNrCsiRsrp(int nrCsiRsrp) {
        this.nrCsiRsrp.add(nrCsiRsrp);
    }

    public void putNrCsiRsrq(int nrCsiRsrq) {
        this.nrCsiRsrq.add(nrCsiRsrq);
    }

    public void putNrCsiSinr(int nrCsiSinr) {
        this.nrCsiSinr.add(nrCsiSinr);
    }

    public void putNrLevel(int nrLevel) { this.nrLevel.add(nrLevel); }

    public void putTdscdmaRsrp(int tdscdmaRsrp) {
        this.tdscdmaRsrp.add(tdscdmaRsrp);
    }

    public void putTdscdmaLevel(int tdscdmaLevel) {
        this.tdscdmaLevel.add(tdscdmaLevel);
    }

    /**
     * Single-method listener that receives a whole list of CellInfo records at once.
     */
    public interface ICellListCallback {
        void onCellListUpdate(List<CellInfo> cells);
    }
}
