package passive.measure;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * The device's SIMs: subscription ids (null where the platform reports none), the telephony
 * manager of the default data SIM, and one JSON object per SIM. The members are static; callers
 * reach them through getInstance() or the class alike. The first call with a context keeps the
 * application context for the calls that take none.
 */
public final class PhoneUtils {

  private static final PhoneUtils INSTANCE = new PhoneUtils();
  private static Context appContext;

  public static PhoneUtils getInstance() {
    return INSTANCE;
  }

  private static Integer valid(int subId) {
    return subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID ? null : subId;
  }

  /** The subscription that places voice calls, so a call on it is not counted on another SIM. */
  public static Integer getCallSubId() {
    return valid(SubscriptionManager.getDefaultVoiceSubscriptionId());
  }

  public static Integer getPreferredSubId() {
    return getDefaultDataSubId();
  }

  public static Integer getDefaultDataSubId() {
    return valid(SubscriptionManager.getDefaultDataSubscriptionId());
  }

  public static Integer getDefaultSubId() {
    return valid(SubscriptionManager.getDefaultSubscriptionId());
  }

  public static Integer getPhoneCount(Context context) {
    try {
      return getTelephonyManager(context).getPhoneCount();
    } catch (Exception e) {
      EDebug.l(e);
      return null;
    }
  }

  /** The manager of the default data SIM, or the device's default one. */
  public static TelephonyManager getTelephonyManager(Context context) {
    appContext = context.getApplicationContext();
    TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    Integer subId = getDefaultDataSubId();
    return subId == null ? manager : manager.createForSubscriptionId(subId);
  }

  public static TelephonyManager getTelephonyManagerForListen(Context context) {
    return getTelephonyManager(context);
  }

  public static TelephonyManager getCellInfoTelephonyManager(Context context) {
    return getTelephonyManager(context);
  }

  /** Ids of the active subscriptions; empty without a context or without the phone permission. */
  public static HashSet<Integer> getSubscriptionIds() {
    HashSet<Integer> ids = new HashSet<>();
    try {
      List<SubscriptionInfo> infos = appContext == null ? null
          : appContext.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
      if (infos != null) {
        for (SubscriptionInfo info : infos) {
          ids.add(info.getSubscriptionId());
        }
      }
    } catch (Exception e) {
      EDebug.l(e);
    }
    return ids;
  }

  /** A fresh state of each SIM under "subId_<id>". */
  public static JSONObject getSubscriptions(Context context) {
    JSONObject json = new JSONObject();
    for (PState state : PState.getPStatePerSIMList(context)) {
      state.generateNewState(context);
      state.fillJson(json);
    }
    return json;
  }
}
