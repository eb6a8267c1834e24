package app.probe;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.preference.PreferenceManager;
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
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PacketLossTwamp;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Workers.ConfigWorker;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import app.config.AppConfig;

import backup.LogEntry;

import app.debug.ConfigUtils;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.LocationFinder;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import app.events.SdkUtils;

import app.jobs.IndoorOutdoorDetector;
import app.jobs.OutdoorChecker;
import app.jobs.RouterDiscoveryThread;

import app.bradania.BradaNiaUtils;

import passive.measure.PhoneUtils;

import api.ApiClient;

import geo.LocationUtils;

import static cell.LocationUtils.*;

import app.voip.VoIPCallTaskListener;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that run probe command lists, read cell and signal details, and report results to
 * the logger endpoint, with a database backup when an attempted upload fails.
 */
public abstract class ProbeCommandsManager {

    /* GetCellIdentity */
    public static HashMap getCellIdentity2(Context context) {
        HashMap<String, String> map = new HashMap<>();
        try {
            PhoneUtils.getInstance().getClass();
            List<CellInfo> cells = PhoneUtils.getCellInfoTelephonyManager(context).getAllCellInfo();
            // A null or empty cell list returns null. A Throwable part way through returns the
            // partly filled map instead.
            if (cells != null && !cells.isEmpty()) {
                // only the first registered cell is reported
                for (CellInfo cell : cells) {
                    if (cell.isRegistered()) {
                        if (cell instanceof CellInfoGsm) {
                            CellIdentityGsm identityGsm = ((CellInfoGsm) cell).getCellIdentity();
                            map.put("GSMCID", identityGsm.getCid() + "");
                            // BSIC needs SDK 24 and the MCC/MNC strings need SDK 28. On older
                            // devices these keys are left out.
                            if (Build.VERSION.SDK_INT >= 24) {
                                map.put("GSMBsic", identityGsm.getBsic() + "");
                            }
                            map.put("GSMArfcn", identityGsm.getArfcn() + "");
                            map.put("GSMLAC", identityGsm.getLac() + "");
                            if (Build.VERSION.SDK_INT >= 28) {
                                map.put("GSMMccStr", identityGsm.getMccString() + "");
                                map.put("GSMMncStr", identityGsm.getMncString() + "");
                            }

                            CellSignalStrengthGsm strengthGsm = ((CellInfoGsm) cell).getCellSignalStrength();
                            //Measured bit error rate: The value range is [0,7] or CellInfo.UNAVAILABLE if unknown.
                            if (Build.VERSION.SDK_INT >= 29) {
                                // Each signal value is written only when its validator returns
                                // non-null, so unavailable readings leave the key out rather than
                                // storing a sentinel.
                                if (BradaNiaUtils.validateLevel0To7(strengthGsm.getBitErrorRate()) != null) {
                                    map.put("GSMBitErrorRate", strengthGsm.getBitErrorRate() + "");
                                }
                            }
                            //Signal strength as Received Signal Strength Indicator in dBm. Range: [-113, -51]  or  CellInfo.UNAVAILABLE if unknown
                            if (BradaNiaUtils.validateRssiRange(strengthGsm.getDbm()) != null) {
                                map.put("GSMDbm", strengthGsm.getDbm() + "");
                            } else if (BradaNiaUtils.decodeGainCode(strengthGsm.getAsuLevel()) != null) {
                                map.put("GSMDbm", BradaNiaUtils.decodeGainCode(strengthGsm.getAsuLevel()) + "");
                            }
                            //signal level as an int from 0..4
                            if (BradaNiaUtils.validateLevel0To4(strengthGsm.getLevel()) != null) {
                                map.put("GSMLevel", strengthGsm.getLevel() + "");
                            }
                            //Returns the GSM Timing Advance value, as an int in the range [0..219] or CellInfo.UNAVAILABLE_TIMING_ADVANCE if unavailable.
                            if (BradaNiaUtils.validateRange0To219(strengthGsm.getTimingAdvance()) != null) {
                                map.put("GSMTimingAdvance", strengthGsm.getTimingAdvance() + "");
                            }
                            return map;
                        } else if (cell instanceof CellInfoCdma) {
                            CellIdentityCdma identityCdma = ((CellInfoCdma) cell).getCellIdentity();
                            map.put("CDMABasestationID", identityCdma.getBasestationId() + "");
                            map.put("CDMABaseLatitude", identityCdma.getLatitude() + "");
                            map.put("CDMABaseLongitude", identityCdma.getLongitude() + "");
                            map.put("CDMANetworkID", identityCdma.getNetworkId() + "");
                            map.put("CDMASystemID", identityCdma.getSystemId() + "");

                            CellSignalStrengthCdma strengthCdma = ((CellInfoCdma) cell).getCellSignalStrength();
                            // The first valid reading wins, in the order CDMA, then EVDO, then
                            // generic dBm, all under the same key.
                            if (validateCdmaDbm(strengthCdma.getCdmaDbm()) != null) {
                                map.put("CDMACdmaDbm", strengthCdma.getCdmaDbm() + "");
                            } else if (validateCdmaDbm(strengthCdma.getEvdoDbm()) != null) {
                                map.put("CDMACdmaDbm", strengthCdma.getEvdoDbm() + "");
                            } else if (validateCdmaDbm(strengthCdma.getDbm()) != null) {
                                map.put("CDMACdmaDbm", strengthCdma.getDbm() + "");
                            }
                            //Ec/Io value in 0.1 dB
                            if (validateCdmaEcio(strengthCdma.getCdmaEcio()) != null) {
                                map.put("CDMACdmaEcio", strengthCdma.getCdmaEcio() + "");
                            } else if (validateCdmaEcio(strengthCdma.getEvdoEcio()) != null) {
                                map.put("CDMACdmaEcio", strengthCdma.getEvdoEcio() + "");
                            }
                            //Evdo signal to noise ratio
                            if (validateEvdoSnr(strengthCdma.getEvdoSnr()) != null) {
                                map.put("CDMAEvdoSnr", strengthCdma.getEvdoSnr() + "");
                            }
                            //signal level as an int from 0..4
                            if (validateCdmaLevel(strengthCdma.getCdmaLevel()) != null) {
                                map.put("CDMALevel", strengthCdma.getCdmaLevel() + "");
                                return map;
                            } else if (validateCdmaLevel(strengthCdma.getEvdoLevel()) != null) {
                                map.put("CDMALevel", strengthCdma.getEvdoLevel() + "");
                                return map;
                            } else if (validateCdmaLevel(strengthCdma.getLevel()) != null) {
                                map.put("CDMALevel", strengthCdma.getLevel() + "");
                                return map;
                            }
                            return map;
                        } else if (cell instanceof CellInfoLte) {
                            CellIdentityLte identityLte = ((CellInfoLte) cell).getCellIdentity();
                            if (Build.VERSION.SDK_INT >= 28) {
                                map.put("LTEBandwidth", identityLte.getBandwidth() + "");
                                map.put("LTEMccString", identityLte.getMccString() + "");
                                map.put("LTEMncString", identityLte.getMncString() + "");
                            }
                            map.put("LTECid", identityLte.getCi() + "");
                            map.put("LTEPCI", identityLte.getPci() + "");
                            map.put("LTETAC", identityLte.getTac() + "");
                            map.put("LTEEarfcn", identityLte.getEarfcn() + "");

                            CellSignalStrengthLte strengthLte = ((CellInfoLte) cell).getCellSignalStrength();
                            //Reference Signal Receive Power in dBm, Range: [-140,-43], Unknown: CellInfo.UNAVAILABLE
                            if (SdkUtils.boxIfNeg140ToNeg44(strengthLte.getRsrp()) != null) {
                                map.put("LTERsrp", strengthLte.getRsrp() + "");
                            } else if (SdkUtils.boxIfNeg140ToNeg44(strengthLte.getDbm()) != null) {
                                map.put("LTERsrp", strengthLte.getDbm() + "");
                            } else if (SdkUtils.convertCode0To97(strengthLte.getAsuLevel()) != null) {
                                map.put("LTERsrp", SdkUtils.convertCode0To97(strengthLte.getAsuLevel()) + "");
                            }
                            //the timing advance value for LTE
                            if (SdkUtils.boxIf0To1282(strengthLte.getTimingAdvance()) != null) {
                                map.put("LTETimingAdvance", strengthLte.getTimingAdvance() + "");
                            }
                            //signal level
                            if (SdkUtils.boxIfOrdinal0To4(strengthLte.getLevel()) != null) {
                                map.put("LTELevel", strengthLte.getLevel() + "");
                            }
                            //the current cqi
                            if (SdkUtils.boxIf0To15(strengthLte.getCqi()) != null) {
                                map.put("LTECqi", strengthLte.getCqi() + "");
                            }
                            //the current rsrq
                            if (SdkUtils.boxIfNeg20ToNeg3(strengthLte.getRsrq()) != null) {
                                map.put("LTERsrq", strengthLte.getRsrq() + "");
                            }
                            //the current rssnr
                            if (SdkUtils.boxIfNeg10To40(strengthLte.getRssnr() / 10) != null) {
                                map.put("LTERssnr", strengthLte.getRssnr() / 10 + "");
                            }
                            //the current rssi
                            if (Build.VERSION.SDK_INT >= 29) {
                                if (SdkUtils.boxIfNeg113ToNeg51(strengthLte.getRssi()) != null) {
                                    map.put("LTERssi", strengthLte.getRssi() + "");
                                }
                            }
                            return map;
                        } else if (cell instanceof CellInfoWcdma) {
                            CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cell).getCellIdentity();
                            map.put("WCDMACID", identityWcdma.getCid() + "");
                            map.put("WCDMALAC", identityWcdma.getLac() + "");
                            map.put("WCDMAPSC", identityWcdma.getPsc() + "");
                            if (Build.VERSION.SDK_INT >= 28) {
                                map.put("WCDMAMccString", identityWcdma.getMccString() + "");
                                map.put("WCDMAMncString", identityWcdma.getMncString() + "");
                            }
                            map.put("WCDMAUARFCN", identityWcdma.getUarfcn() + "");

                            CellSignalStrengthWcdma strengthWcdma = ((CellInfoWcdma) cell).getCellSignalStrength();
                            //signal strength in dBm
                            if (SdkUtils.boxIfNeg120ToNeg24(strengthWcdma.getDbm()) != null) {
                                map.put("WCDMARscp", strengthWcdma.getDbm() + "");
                            } else if (SdkUtils.mapRange0To96(strengthWcdma.getAsuLevel()) != null) {
                                map.put("WCDMARscp", SdkUtils.mapRange0To96(strengthWcdma.getAsuLevel()) + "");
                            }
                            //signal level as an int from 0..4
                            if (SdkUtils.boxIfOrdinal0To4(strengthWcdma.getLevel()) != null) {
                                map.put("WCDMALevel", strengthWcdma.getLevel() + "");
                            }
                            return map;
                        } else if (Build.VERSION.SDK_INT >= 29 && cell instanceof CellInfoNr) {
                            // The cast is needed because getCellIdentity on CellInfoNr is declared
                            // with the base CellIdentity type.
                            CellIdentityNr identityNr = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
                            map.put("NrNci", identityNr.getNci() + "");
                            map.put("NrArfcn", identityNr.getNrarfcn() + "");
                            map.put("NrPci", identityNr.getPci() + "");
                            map.put("NrTac", identityNr.getTac() + "");
                            map.put("NrMccString", identityNr.getMccString() + "");
                            map.put("NrMncString", identityNr.getMncString() + "");

                            CellSignalStrengthNr strengthNr = (CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength();
                            if (validateNrRsrp(strengthNr.getCsiRsrp()) != null) {
                                map.put("NrCsiRsrp", strengthNr.getCsiRsrp() + "");
                            }
                            if (validateNrCsiRsrq(strengthNr.getCsiRsrq()) != null) {
                                map.put("NrCsiRsrq", strengthNr.getCsiRsrq() + "");
                            }
                            if (validateNrCsiSinr(strengthNr.getCsiSinr()) != null) {
                                map.put("NrCsiSinr", strengthNr.getCsiSinr() + "");
                            }
                            // SS-RSRP falls back to generic dBm, then to a value derived from ASU.
                            // The CSI values have no fallback.
                            if (validateNrRsrp(strengthNr.getSsRsrp()) != null) {
                                map.put("NrSsRsrp", strengthNr.getSsRsrp() + "");
                            } else if (validateNrRsrp(strengthNr.getDbm()) != null) {
                                map.put("NrSsRsrp", strengthNr.getDbm() + "");
                            } else if (SdkUtils.convertCode0To97(strengthNr.getAsuLevel()) != null) {
                                map.put("NrSsRsrp", SdkUtils.convertCode0To97(strengthNr.getAsuLevel()) + "");
                            }
                            if (validateNrSsRsrq(strengthNr.getSsRsrq()) != null) {
                                map.put("NrSsRsrq", strengthNr.getSsRsrq() + "");
                            }
                            if (validateNrSsSinr(strengthNr.getSsSinr()) != null) {
                                map.put("NrSsSinr", strengthNr.getSsSinr() + "");
                            }
                            return map;
                        } else if (Build.VERSION.SDK_INT >= 29 && cell instanceof CellInfoTdscdma) {
                            CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) cell).getCellIdentity();
                            map.put("TdscdmaCid", identityTdscdma.getCid() + "");
                            map.put("TdscdmaCpid", identityTdscdma.getCpid() + "");
                            map.put("TdscdmaLac", identityTdscdma.getLac() + "");
                            map.put("TdscdmaUarfcn", identityTdscdma.getUarfcn() + "");
                            map.put("TdscdmaMccString", identityTdscdma.getMccString() + "");
                            map.put("TdscdmaMncString", identityTdscdma.getMncString() + "");

                            CellSignalStrengthTdscdma strengthTdscdma = ((CellInfoTdscdma) cell).getCellSignalStrength();
                            //The RSCP as an integer in the range of -120 to -25 dBm.
                            if (BradaNiaUtils.validateRssiDbm(strengthTdscdma.getRscp()) != null) {
                                map.put("TdscdmaRscp", strengthTdscdma.getRscp() + "");
                            } else if (BradaNiaUtils.validateRssiDbm(strengthTdscdma.getDbm()) != null) {
                                map.put("TdscdmaRscp", strengthTdscdma.getDbm() + "");
                            }
                            //signal level as an int from 0..4
                            if (BradaNiaUtils.validateLevel0To4(strengthTdscdma.getLevel()) != null) {
                                map.put("TdscdmaLevel", strengthTdscdma.getLevel() + "");
                            }
                            return map;
                        }
                        return map;
                    }
                }
                return map;
            }
            return null;
        } catch (Throwable e) {
            EDebug.l(e, "GetCellIdentity() -> " + e.getMessage());
        }
        return map;
    }

    /* SendBackupToLogc */
    public static boolean sendBackupToLogC(Context context, String data) {
        EDebug.l("ProbeCommandsManager:SendBackupToLogc - START");
        boolean result = false;
        HttpURLConnection connection = null;
        try {
            String baseUrl = AppConfig.getInstance(context).loggerUrl;
            String overrideUrl = ConfigUtils.getSendingResultsUrl(context);
            if (overrideUrl != null) {
                baseUrl = overrideUrl;
            }
            // The permission flag is checked against the final URL, so an override pointing at
            // this host is still gated. Other hosts are sent to without the flag.
            if (baseUrl.contains("probelogger.example") && !AppConfig.getInstance(context).logCAllowed) {
                EDebug.l("ProbeCommandsManager::sendBackupToLogC - permission denied");
                return false;
            }
            EDebug.l("ProbeCommandsManager:SendBackupToLogc: URL -> " + baseUrl + "/logc");
            URL url = new URL(baseUrl + "/logc");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 0 selects the default chunk size, so the body is streamed without a Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Connect and read each wait up to 60 s, so this call can block for about two minutes.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(data.replace("\\\\u", "\\u"));
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            EDebug.l("ProbeCommandsManager:SendBackupToLogc:Response:" + responseCode);
            // Only 200 counts as success. Any other code, or an exception while connecting or
            // writing, returns false, and the debug counter is not incremented.
            if (responseCode == 200) {
                result = true;

                DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_C_SENT_RESULT_FROM_DB, null);
                DebugManager.getInstance().increaseCounter(context, DebugCounters.Counter.SENT_LOG_C);
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // Runs on every path, including the early permission return, where connection is still
            // null.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    //return first element is data without PNT, second element is the PNT payload
    public static String[] splitPntData(String data) {
        String[] array = new String[]{data, null};
        try {
            // Either marker alone passes this test. If a marker is missing or out of order,
            // substring can throw, and the catch returns the input unsplit with a null payload.
            if (data.contains("|PNT=[PNT_START]") || data.contains("[PNT_END]")) {
                // The +9 is the length of "[PNT_END]", so the end marker is included in the cut.
                // For example, "a|PNT=[PNT_START]{\"k\":1}[PNT_END]|b" gives ["a|b", "{\"k\":1}"].
                String PntData = data.substring(data.indexOf("|PNT=[PNT_START]"), data.indexOf("[PNT_END]") + 9);
                array[0] = data.replace(PntData, "");
                array[1] = PntData.replace("|PNT=[PNT_START]", "").replace("[PNT_END]", "");
                return array;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return array;
    }

    /* SendToLogc */
    public static void sendLogC(Context context, String cmd, String result, HashMap<String, String> ssMap, HashMap<String, String> svkMap, SignalStrengthValues strengthValues, ArrayList<String> activeConnections) {
        EDebug.l("ProbeCommandsManager:prepareDataForLogC - START");
        JSONObject json = new JSONObject();
        try {
            String version = "4.2.282";
            json.put("Version", version + "|" + getAppVersionName(context));

            //Location
            int desiredAccuracy = SdkPreferences.getInstance(context).getMinValidAccuracy();
            // The accuracy limit defaults to 500, the timeout to 10 s and the fix age to 15 s when
            // no preference is stored.
            int maxValidAccuracy = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context).context).getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
            long locationRequestTimeoutMs = SdkPreferences.getInstance(context).getLongPref(10000L, "LOCATION_HELPER_TIMEOUT");
            long preset = 15000;
            long validTimeMs = SdkPreferences.getInstance(context).getLongPref(preset, "LOCATION_HELPER_VALID_TIME_MS");
            Location location = LocationFinder.getInstance(context).requestLocation(desiredAccuracy, maxValidAccuracy, locationRequestTimeoutMs, validTimeMs);
            // requestLocation may give nothing within the timeout. The last known fix is then
            // used, and if that is null too, the "Location" block is left out.
            if (location == null)
                location = LocationFinder.getInstance(context).getLastKnownLocation();

            String allPackages = NetworkUtils.getOsVersion();
            String countryCode = LocationUtils.getCountryCode(context, location);
            String cityName = LocationUtils.getCityName(context, location);
            String deviceInfo = Build.MANUFACTURER + '|' + Build.MODEL;
            String packageName = context.getPackageName();
            PhoneUtils.getInstance().getClass();
            TelephonyManager manager = PhoneUtils.getTelephonyManager(context);
            Boolean charging = NetworkUtils.isCharging2(context);
            if (charging != null)
                json.put("Charging", charging ? 1 : 0);
            String networkType = NetworkUtils.getNetworkGeneration(context, manager);
            Integer overrideType = NetworkUtils.getNrType(context, manager);
            // Any override value above 2 relabels a non-WiFi connection as "5G".
            // "OverrideNetworkType" is written even when it is null.
            if (overrideType != null) {
                String wifi = "WIFI";
                if (!networkType.equals(wifi) && overrideType > 2)
                    networkType = "5G";
            }
            json.put("OverrideNetworkType", overrideType);
            if (!activeConnections.isEmpty()) {
                JSONArray array = new JSONArray();
                for (String connection : activeConnections) array.put(connection);
                json.put("ActiveConnectionCh", array);
            }
            json.put("isVpnActive", NetworkUtils.isVpnConnected());

            if (location != null) {
                JSONObject loc = new JSONObject();
                // Coordinates are rounded to 5 decimals and accuracy and speed to 2 before they
                // are sent.
                loc.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
                loc.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
                loc.put("Accuracy", NetworkUtils.roundDouble(location.getAccuracy(), 2));
                loc.put("Provider", location.getProvider());
                loc.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 5));
                loc.put("Speed", NetworkUtils.roundDouble(location.getSpeed(), 2));
                loc.put("Time", location.getTime());
                loc.put("LocationSeconds", LocationFinder.getLocationAgeSeconds(location));
                json.put("Location", loc);
            }
            if (countryCode != null && !countryCode.isEmpty())
                json.put("CountryCodeL", countryCode);
            if (cityName != null && !cityName.isEmpty())
                json.put("CityName", cityName);

            LocationUtils.addLocationDetails(context, json);

            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities != null) {
                    json.put("DownstreamBandwidth", networkCapabilities.getLinkDownstreamBandwidthKbps());
                    json.put("UpstreamBandwidth", networkCapabilities.getLinkUpstreamBandwidthKbps());
                }
            } catch (Exception ignored) {}

            if (AppConfig.getInstance(context).indoorOutdoorEnabled)
                IndoorOutdoorDetector.addDetectionResult(context, location, json);

            String uniqueId;
            // For restricted countries the literal "NONE" replaces the stored id. countryCode can
            // be null when no location was found.
            if (OutdoorChecker.isUniqueIdRestricted(context, countryCode)) {
                uniqueId = "NONE";
            } else {
                uniqueId = SdkPreferences.getInstance(context).getUniqueId();
            }
            String customerTag = SdkPreferences.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty())
                json.put("CustomerTag", customerTag);
            String customerId = SdkPreferences.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty())
                json.put("CustomerID", customerId);

            // The PNT payload is split off before "CommandResult" is written below, so the result
            // field never carries the PNT section. If the payload is not valid JSON, only the
            // "PNT" key is lost, and result keeps the PNT-free text set just before.
            try {
                String[] resArray = splitPntData(result);
                result = resArray[0];
                if (resArray[1] != null && !resArray[1].isEmpty())
                    json.put("PNT", new JSONObject(resArray[1]));
            } catch (Exception e) {
                EDebug.l(e);
            }

            NetworkUtils.putClientName(context, json);
            json.put("MSISDN", SdkPreferences.getInstance(context).getMsisdn());
            json.put("UserID", SdkPreferences.getInstance(context).getUserId());
            json.put("TriggerType", ConfigWorker.instanceCount);
            json.put("BatteryLev", NetworkUtils.getBatteryCapacity(context));
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
            }
            json.put("AvailableRAM", memoryInfo.availMem);
            json.put("Timestamp", System.currentTimeMillis());
            json.put("Brand", Build.BRAND);
            json.put("TestID", UUID.randomUUID().toString());
            json.put("Device", Build.DEVICE);
            json.put("Hardware", Build.HARDWARE);
            json.put("BuildId", Build.ID);
            json.put("ActiveConnection", networkType);
            json.put("DeviceInfo", deviceInfo);
            json.put("PackageName", packageName);
            json.put("CommandResult", result);
            json.put("CommandName", cmd);
            json.put("UniqueID", uniqueId);
            json.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            if (allPackages != null && !allPackages.isEmpty())
                json.put("OS", allPackages);

            try {
                JSONObject subscriptionList = PhoneUtils.getSubscriptions(context);
                if (subscriptionList != null && subscriptionList.length() > 0) {
                    PhoneUtils.getInstance().getClass();
                    Integer subId = PhoneUtils.getDefaultDataSubId();
                    // Signal details are attached only to the subscription of the default data
                    // SIM. Other entries go out as returned by getSubscriptionsInfo.
                    if (subId != null && subscriptionList.has("subId_" + subId)) {
                        JSONObject subscription = (JSONObject) subscriptionList.get("subId_" + subId);
                        try {
                            if (!svkMap.isEmpty())
                                subscription.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(svkMap)));
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                        try {
                            Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
                            // The full map goes out only when the config asks for it. The summary
                            // below is always attempted once a matching subscription exists.
                            if (!ssMap.isEmpty() && config != null && config.sendSignalStrengthDetails) {
                                subscription.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(ssMap)));
                            }
                            subscription.put("SignalStrengthsSummary", strengthValues.getJsonValue());
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                    json.put("Subscriptions", subscriptionList);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            try {
                PhoneUtils.getInstance().getClass();
                Integer defaultSubId = PhoneUtils.getDefaultSubId();
                if (defaultSubId != null)
                    json.put("DefaultSubId", defaultSubId);
                PhoneUtils.getInstance().getClass();
                Integer defaultDataSubId = PhoneUtils.getDefaultDataSubId();
                if (defaultDataSubId != null)
                    json.put("DefaultDataSubId", defaultDataSubId);
                PhoneUtils.getInstance().getClass();
                Integer phoneCount = PhoneUtils.getPhoneCount(context);
                if (phoneCount != null)
                    json.put("PhoneCount", phoneCount);
            } catch (Exception e) {
                EDebug.l(e);
            }

        } catch (Exception e) {
            try {
                json.put("ERROR", "System info error");
            } catch (JSONException ignored) {}
            EDebug.l(e);
        }

        int response = 0;
        String baseUrl = AppConfig.getInstance(context).loggerUrl;
        String overrideUrl = ConfigUtils.getSendingResultsUrl(context);
        if (overrideUrl != null) {
            baseUrl = overrideUrl;
        }
        // The checks run in this order and each one only logs. In these three cases the report is
        // neither sent nor backed up, so it is dropped.
        if (baseUrl.contains("probelogger.example") && !AppConfig.getInstance(context).logCAllowed) {
            EDebug.l("ProbeCommandsManager::sendToLogC - permission denied");
        } else if (!NetworkUtils.canSendResults(context)) {
            EDebug.l("ProbeCommandsManager::sendToLogC - only wifi connection allowed");
        } else if (!SdkPreferences.getInstance(context).getBackgroundNetworkTests()) {
            EDebug.l("ProbeCommandsManager::Background testing disabled");
        } else {
            try {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                response = ApiClient.getInstance().service.postLogC(baseUrl + "/logc", body).execute().code();
            } catch (Exception e) {
                EDebug.l("Error send logc : " + e);
            }
            EDebug.l("ProbeCommandsManager:sendToLogC: URL -> " + baseUrl);
            EDebug.l("ProbeCommandsManager:sendToLogC:Response:" + response);
            // A thrown exception leaves response at 0, so it also takes the backup path. Backups
            // are written only when a send was actually attempted.
            if (response != 200) {
                try {
                    EDebug.l("ProbeCommandsManager::sendToLogC:BACKUP! -> " + json.toString());
                    // The "Backup" time is added only to the stored copy, after the log line, so
                    // the log shows the JSON as attempted.
                    json.put("Backup", System.currentTimeMillis());
                    LogEntry entry = new LogEntry();
                    entry.timestamp = System.currentTimeMillis();
                    entry.type = "logC";
                    entry.data = json.toString();
                    AppDatabase.getInstance(context).backupDao().insert(new LogEntry[]{entry});

                    DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_C_BACKUP_RESULT, null);
                    DebugManager.getInstance().increaseCounter(context, DebugCounters.Counter.DB_LOG_C);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }

    /* RunCommand */
    public static float usedMb = 0f;

    /**
     * Returns null when skipped for roaming, "" when no command gave output, the joined
     * "<CMD>"-separated results on success, or an "|ERROR=" string on a crash.
     */
    public static String runCommand(Context context, ProbeResult task, VoIPCallTaskListener listener) {
        DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_C_RUN_COMMAND_IN_PROGRESS, null);

        // isBusy mirrors task.enabled for the whole run. isRunning is cleared at the start of
        // every command.
        ProbeCommands.isRunning = false;
        ProbeCommands.isBusy = task.enabled;
        PhoneUtils.getInstance().getClass();
        boolean roaming = NetworkUtils.isRoaming(context, PhoneUtils.getTelephonyManager(context));
        // Roaming on mobile data skips only tasks that are not enabled. This early return happens
        // before setTestInProgress, so the in-progress flag is not touched, and the caller gets
        // null rather than "".
        if (!task.enabled && roaming && !NetworkUtils.isWifiConnected(context)) {
            EDebug.l("SDK::Conf skip cmd:roaming");
            return null;
        }
        EDebug.l("ProbeCommandsManager::RunCommand()::======= CMD =======");
        EDebug.l(null + " | " + task.name);

        if (Build.VERSION.SDK_INT >= 28) {
            new Thread(new ProbeTask(3, context, new Object())).start();
        }

        try {
            NetworkUtils.sendTestStateMessage(context, true);

            HashMap<String, String> svkMap = new HashMap<>();
            HashMap<String, String> ssMap = new HashMap<>();
            SignalStrengthValues signalStrengthValues = new SignalStrengthValues();
            ArrayList<String> activeConnections = new ArrayList<>();
            // The collector fills the shared maps and activeConnections while the commands run. It
            // is interrupted after the loop, and the results are then passed to sendLogC.
            ProbeCommands.dnsThread = new Thread(new SignalCollector(context, signalStrengthValues, activeConnections, svkMap, ssMap));
            ProbeCommands.dnsThread.start();
            usedMb = 0f;
            ProbeCommands.cloudflareInfo = "";
            long iniBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            EDebug.l("ProbeCommandsManager:RunCommand():: getMobileRxBytes = " + TrafficStats.getMobileRxBytes() + " | getMobileTxBytes = " + TrafficStats.getMobileTxBytes() + " | startUsedBytes = " + iniBytes);
            long startTime = System.currentTimeMillis();

            // The text before the first "<CMD>" is never run, because the loop below starts at
            // index 1. For example, "X<CMD>PING|a<CMD>DN2IP|b" runs only PING and DN2IP.
            String[] cmdArray = task.name.split(Pattern.quote("<CMD>"));

            StringBuilder allResult = new StringBuilder();
            for (int i = 1; i < cmdArray.length; i++) {
                EDebug.l("ProbeCommandsManager:RunCommand: %s", cmdArray[i]);

                //only low-bandwidth commands run when that mode is on
                if (AppConfig.getInstance(context).lowBandwidthTestsOnly &&
                        (!cmdArray[i].startsWith("PING|") && !cmdArray[i].startsWith("DN2IP|") &&
                                !cmdArray[i].startsWith("IP2DN|") && !cmdArray[i].startsWith("TRACERT|"))) {
                    EDebug.l("ProbeCommandsManager:RunCommand: LowBandwidthTests only!");
                } else {

                    // The separator depends on the index, not on what was appended before. So if
                    // command 1 is filtered out by low-bandwidth mode, the result starts with
                    // "<CMD>". A prefix that matches no branch below still leaves its separator in
                    // with an empty segment.
                    if (i > 1) allResult.append("<CMD>");

                    if (cmdArray[i].startsWith("PUBLICIP|")) {
                        String result = ProbeCommands.getPublicIp(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("NETWORKINFO|")) {
                        String result = ProbeCommands.getNetworkInfo(context);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("DHCPINFO|")) {
                        String result = ProbeCommands.getDhcpInfo(context);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("WIFIINFO|")) {
                        String result = ProbeCommands.getWifiInfo(context);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("WIFISCAN|")) {
                        String result = ProbeCommands.getWifiScan(context);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("PING|")) {
                        String result = ProbeCommands.ping(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("TCPPING|")) {
                        String result = ProbeCommands.tcpPing(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("TRACERT|")) {
                        String result = ProbeCommands.traceroute(0, cmdArray[i], startTime);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("IP2DN|")) {
                        String result = ProbeCommands.ipToDomainName(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("DN2IP|")) {
                        String result = ProbeCommands.domainNameToIp(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("SCREENSIZE|")) {
                        String result = ProbeCommands.getScreenSize();
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("TCPCONNECT|")) {
                        String result = ProbeCommands.tcpConnect(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("HTTPGET|")) {
                        String result = ProbeCommands.httpGet(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("HTTPGETFULL|")) {
                        String result = ProbeCommands.httpGetFull(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("HTTPGETGGC|")) {
                        String result = ProbeCommands.httpGetGgc(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("HTTPPOSTFULL|")) {
                        String result = ProbeCommands.httpPostFull(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("PAGELOADWPTCEF|")) {
                        String result = ProbeCommands.performGet(context, cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("NETFLIXTEST|")) {
                        String result = BradaNiaUtils.runNetflixTest(cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("DEVICEINFO|")) {
                        String deviceInfo = Build.MANUFACTURER + '|' + Build.MODEL;
                        allResult.append(deviceInfo);
                    } else if (cmdArray[i].startsWith("TELEPHONYMANAGER|")) {
                        String result = ProbeCommands.getTelephonyManagerInfo(context);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("ROUTERSPEEDTEST|")) {
                        String result = ProbeCommands.routerSpeedTest(context, cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("ROUTERINFO|")) {
                        String result = ProbeCommands.getRouterInfo(context, cmdArray[i]);
                        allResult.append(result);
                    } else if (cmdArray[i].startsWith("TWAMP|")) {
                        allResult.append(PacketLossTwamp.runTest(cmdArray[i]));
                    } else if (cmdArray[i].startsWith("VIDEOTEST|")) {
                        allResult.append(VideoTester.runVideoTest(context, cmdArray[i]));
                    } else if (cmdArray[i].startsWith("VIDEOTESTADAPTIVE|")) {
                        allResult.append(VideoTester.runAdaptiveVideoTest(context, cmdArray[i]));
                    } else if (cmdArray[i].startsWith("AKAMAI|")) {
                        allResult.append(ProbeCommands.akamaiTest(context, cmdArray[i]));
                    } else if (cmdArray[i].startsWith("SPEEDTESTCLIENT|")) {
                        String temp = ProbeCommands.speedTestClient(context, cmdArray[i], task);
                        // The status suffix is added only to a non-empty result. Any "ERROR="
                        // anywhere in it marks the whole test as ERROR.
                        if (!temp.isEmpty()) {
                            if (temp.contains("ERROR="))
                                temp += "|TestStatus=ERROR";
                            else
                                temp += "|TestStatus=OK";
                        }
                        allResult.append(temp);
                    } else if (cmdArray[i].startsWith("VOIP|")) {
                        allResult.append(ProbeCommands.voipTest(cmdArray[i], listener));
                    } else if (cmdArray[i].startsWith("TELEGRAMTEST|")) {
                        allResult.append(TelegramTester.runTest(context, cmdArray[i]));
                    }
                }
            }
            Thread collectorThread = ProbeCommands.dnsThread;
            if (collectorThread != null) {
                collectorThread.interrupt();
            }
            try {
                PhoneUtils.getInstance().getClass();
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .listen(ProbeCommands.phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                EDebug.l(e);
            }
            NetworkUtils.sendTestStateMessage(context, false);

            String completeResult = allResult.toString();
            // An empty result skips the router info, the report and the usedMb update.
            if (completeResult.isEmpty()) return "";

            // Router details are appended only on WiFi, and not when the task already asks for
            // router data or contains "CONFIG".
            if (NetworkUtils.isWifiConnected(context) && !task.name.contains("ROUTERSPEEDTEST") &&
                    !task.name.contains("ROUTERINFO") && !task.name.contains("CONFIG")) {
                completeResult += getRouterInfoString(context);
            }

            EDebug.l("ProbeCommandsManager:RESULT: %s", completeResult);

            // The report is sent only when task.value mentions "logc". Otherwise the result is
            // only returned.
            if (task.value.contains("logc"))
                sendLogC(context, task.name, completeResult, ssMap, svkMap, signalStrengthValues, activeConnections);

            // This is read after sendLogC, so the upload of the report is counted too when it goes
            // over mobile data. Only mobile Rx+Tx bytes count; WiFi traffic is not included.
            long finalBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            // Byte delta converted to MiB. For example, 5,242,880 bytes gives 5.0. The value stays
            // 0 when the method returns early or throws.
            usedMb = (((float) (finalBytes - iniBytes)) / 1024f) / 1024f;
            EDebug.l("ProbeCommandsManager:RunCommand():: UsedMb = " + usedMb);
            return completeResult;
        } catch (Exception e) {
            // The in-progress flag is cleared on both the normal and the exception path. The error
            // is returned as a result string starting with "|ERROR=".
            NetworkUtils.sendTestStateMessage(context, false);
            EDebug.l(e, "ProbeCommandsManager:RunCommand");
            return "|ERROR=RunCommandCrash: " + e.getMessage();
        }
    }

    /* GetSignalStrengthString */
    public static String getSignalStrengthString(Context context) {
        try {
            final SignalStrength[] signalStrengths = new SignalStrength[1];
            signalStrengths[0] = null;
            new Thread(new ProbeTask(1, context, signalStrengths)).start();
            //wait for the signal strength thread
            for (int i = 0; i < 10; i++) {
                EDebug.l("GetSignalStrengthString:waiting -> " + i);
                NetworkUtils.sleepSafely(1000L);
                if (signalStrengths[0] != null) {
                    break;
                }
            }
            if (signalStrengths[0] != null) {
                String result = signalStrengths[0].toString();
                if (!result.isEmpty()) {
                    // The "SignalStrength: " prefix is stripped. An empty string from toString
                    // also yields null.
                    return result.replace("SignalStrength: ", "");
                }
            }
        } catch (Throwable e) {
            EDebug.l(e, "GetSignalStrengthString() -> " + e.getMessage());
        }
        return null;
    }

    /* GetWifiRssi */
    public static String getWifiRssi(Context context) {
        // Returns null when WiFi is not connected or no WifiInfo is available. Otherwise the RSSI
        // is returned as text.
        if (!NetworkUtils.isWifiConnected(context))
            return null;
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo != null) {
            return wifiInfo.getRssi() + "";
        }
        return null;
    }

    /* GetAppVersionName */
    public static String getAppVersionName(Context context) {
        // Returns "-" when the package lookup fails.
        String versionName = "-";
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Throwable e) {
            EDebug.l(e);
        }
        return versionName;
    }

    /* GetAppPackageName */
    public static String getAppPackageName(Context context) {
        // Returns "-" when the package lookup fails.
        String packageName = "-";
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            packageName = pInfo.packageName;
        } catch (Throwable e) {
            EDebug.l(e);
        }
        return packageName;
    }

    /* GetRouterInfoString */
    public static String getRouterInfoString(Context context) {
        String result = "";
        try {
            RouterDiscoveryThread routerThread = new RouterDiscoveryThread(context);
            routerThread.start();
            // Blocks the caller until discovery finishes. No timeout is applied here.
            routerThread.join();

            UPnPDevice uPnPDevice = routerThread.getRouterDevice(context);
            // Returns "" when no router is found or discovery throws. Otherwise the result is four
            // "|Key=value" fields, normalized.
            if (uPnPDevice != null) {
                result = "|RouterFriendlyName=" + uPnPDevice.getFriendlyName() +
                        "|RouterModelName=" + uPnPDevice.getModelName() +
                        "|RouterModelNumber=" + uPnPDevice.getModelNumber() +
                        "|RouterManufacturer=" + uPnPDevice.getManufacturer();
            }
        } catch (Exception e) {
            EDebug.l(e);
            return "";
        }
        return NetworkUtils.escapeUnicode(result);
    }


    public static String getNetworkTypeName(Context context, TelephonyManager manager) {
        // A null manager returns null. A throwing getNetworkType is treated as unknown so that the
        // data network type can be tried instead.
        if (manager == null) return null;
        int type;
        try {
            type = manager.getNetworkType();
        } catch (Exception ignored) {
            type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            Integer ratType = NetworkUtils.getNetworkTypeId(context, manager);
            if (ratType != null) type = ratType;
        }
        return switch (type) {
            // 100 and 101 are reported as NR together with NETWORK_TYPE_NR, and 19 is reported as
            // LTE_CA.
            case TelephonyManager.NETWORK_TYPE_NR, 100, 101 -> "NR";
            case TelephonyManager.NETWORK_TYPE_LTE -> "LTE";
            case TelephonyManager.NETWORK_TYPE_HSPAP -> "HSPA+";
            case TelephonyManager.NETWORK_TYPE_HSPA -> "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSDPA -> "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA -> "HSUPA";
            case TelephonyManager.NETWORK_TYPE_CDMA -> "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0 -> "CDMA - EvDo rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A -> "CDMA - EvDo rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B -> "CDMA - EvDo rev. B";
            case TelephonyManager.NETWORK_TYPE_1xRTT -> "CDMA - 1xRTT";
            case TelephonyManager.NETWORK_TYPE_EHRPD -> "CDMA - eHRPD";
            case TelephonyManager.NETWORK_TYPE_IDEN -> "iDEN";
            case TelephonyManager.NETWORK_TYPE_EDGE -> "EDGE";
            case TelephonyManager.NETWORK_TYPE_GPRS -> "GPRS";
            case TelephonyManager.NETWORK_TYPE_UMTS -> "UMTS";
            case TelephonyManager.NETWORK_TYPE_GSM -> "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "TD_SCDMA";
            case 19 -> "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_IWLAN -> "IWLAN";
            // Unmapped types yield "UNKNOWN_<type>_<suffix>", where the suffix is the mobile
            // subtype, "WIFI", or empty. For example, type 0 on WiFi gives "UNKNOWN_0_WIFI".
            default -> {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    yield "UNKNOWN_" + type + "_";
                }
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                yield "UNKNOWN_" + type + "_" + (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ? activeNetwork.getSubtype() :
                        activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "");
            }
        };
    }
}
