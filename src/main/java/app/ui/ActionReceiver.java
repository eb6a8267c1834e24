package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

import app.camera.EventDispatcher;
import permissions.PermissionHelper;
import com.facebook.CustomTabActivity;
import com.facebook.CustomTabMainActivity;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.PassiveWorker;
import connectivity.IntentHandler;
import connectivity.NetworkMonitor;
import device.DeviceOrientation;
import errors.Failures;
import events.ActiveSink;
import io.flutter.plugins.urllauncher.WebViewActivity;
import network.NetworkStateListener;
import network.NetworkTelephonyCallback;
import network.SdkVersion;
import orientation.OrientationTracker;
import results.ReceiverResults;
import results.ResultHolder;
import tasks.DeferredCall;
import util.ObjectUtils;
import v4.AppLogger;

/**
 * Single receiver whose behaviour is chosen by type; target must be of the class that type's
 * branch casts it to, or onReceive throws ClassCastException.
 */
public final class ActionReceiver extends BroadcastReceiver {

    /**
     * Read on every broadcast, so changing it re-routes the next delivery to a different branch.
     */
    public int type;
    public final Object target;

    public ActionReceiver(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Type 3: result delivery, skipping the initial sticky broadcast.
     */
    public ActionReceiver(ResultHolder resultHolder) {
        this(resultHolder, 3);
    }

    /**
     * Type 1: connectivity change mapped to a network code.
     */
    public ActionReceiver(NetworkStateListener listener) {
        this(listener, 1);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0:
                EventSubscription sub = (EventSubscription) target;
                sub.onReceived();
                return;
            case 1:
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Network type codes as reported to the NetworkStateListener
                int networkType = 0;
                // networkType stays 0 when the service is unavailable or a SecurityException is
                // thrown below.
                if (connectivityManager != null) {
                    try {
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        // No active network, or one that is not connected, is reported as 1.
                        if (info != null && info.isConnected()) {
                            switch (info.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                case ConnectivityManager.TYPE_MOBILE_DUN:
                                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                                    switch (info.getSubtype()) {
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            networkType = 3;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                        case TelephonyManager.NETWORK_TYPE_IDEN:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                            networkType = 4;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            networkType = 5;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_NR:
                                            // NR yields 9 only on SDK 29 and above; older versions
                                            // report 0.
                                            networkType = SdkVersion.SDK_INT >= 29 ? 9 : 0;
                                            break;
                                        // Calling over Wi-Fi shares code 2 with TYPE_WIFI.
                                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                                            networkType = 2;
                                            break;
                                        // Mobile subtypes not listed above fall back to 6.
                                        default:
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    networkType = 2;
                                    break;
                                // WiMAX shares 5 with LTE, so it also takes the SDK 31 callback
                                // path below.
                                case ConnectivityManager.TYPE_WIMAX:
                                    networkType = 5;
                                    break;
                                case ConnectivityManager.TYPE_ETHERNET:
                                    networkType = 7;
                                    break;
                                // Any other transport is reported as 8.
                                default:
                                    networkType = 8;
                                    break;
                            }
                        } else {
                            networkType = 1;
                        }
                    } catch (SecurityException ignored) {
                    }
                }

                // API 31+: a TelephonyCallback reports the type instead
                if (SdkVersion.SDK_INT >= 31 && networkType == 5) {
                    NetworkStateListener owner = (NetworkStateListener) target;
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        NetworkTelephonyCallback callback = new NetworkTelephonyCallback(owner);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callback);
                        telephonyManager.unregisterTelephonyCallback(callback);
                    } catch (RuntimeException e) {
                        // If registering the callback throws, the listener still receives 5.
                        NetworkStateListener.reportState(owner, 5);
                    }
                } else {
                    NetworkStateListener.reportState((NetworkStateListener) target, networkType);
                }
                return;
            case 2:
                // raise() does not return normally
                Failures.raise(target);
                // Only reached if raise() returns; throwing null then raises NullPointerException,
                // so case 3 is never entered.
                throw null;
            case 3:
                // Skips the replay of the last sticky broadcast at registration, so only later
                // broadcasts are delivered.
                if (!isInitialStickyBroadcast()) {
                    ResultHolder holder = (ResultHolder) target;
                    holder.deliver(
                            ReceiverResults.createResult(context, intent, holder.firstExtra, holder.secondExtra));
                }
                return;
            case 4:
                if (intent != null) {
                    IntentHandler handler = (IntentHandler) target;
                    handler.handle(intent);
                }
                return;
            case 5:
                // Only CONNECTIVITY_ACTION counts; the state is then read from the monitor, not
                // from the intent.
                if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    AppLogger.getInstance().log(NetworkMonitor.TAG, "Network broadcast received");
                    final NetworkMonitor networkMonitor = (NetworkMonitor) target;
                    networkMonitor.update(networkMonitor.getState());
                }
                return;
            case 6:
                // Both arguments are checked even though only target is used.
                ObjectUtils.checkParameter(context, "context");
                ObjectUtils.checkParameter(intent, "intent");
                CustomTabActivity activity = (CustomTabActivity) target;
                activity.finish();
                return;
            case 7:
                ObjectUtils.checkParameter(context, "context");
                ObjectUtils.checkParameter(intent, "intent");
                CustomTabMainActivity mainActivity = (CustomTabMainActivity) target;
                // Explicit intent to CustomTabMainActivity itself, carrying over the string extra
                // under the same key.
                final Intent broadcast = new Intent(mainActivity, CustomTabMainActivity.class);
                broadcast.setAction(CustomTabMainActivity.h);
                String extra = intent.getStringExtra(CustomTabMainActivity.f);
                broadcast.putExtra(CustomTabMainActivity.f, extra);
                // With CLEAR_TOP and SINGLE_TOP an existing instance at the top receives the
                // intent instead of a new one being started.
                broadcast.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                mainActivity.startActivity(broadcast);
                return;
            case 8:
                try {
                    // Only state "PM_CLT" with a positive "lt" extra changes anything; any other
                    // broadcast is ignored.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null && intent.getExtras().getString("state", "").contentEquals("PM_CLT")) {

                        final long newServiceLivingTime = intent.getExtras().getLong("lt", 0L);
                        EDebug.l("PassiveWorker::listenSDKStates():PM_CLT: newServiceLivingTime -> " + newServiceLivingTime);

                        if (newServiceLivingTime > 0) {

                            EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: BEFORE: " + PassiveWorker.A + " | " + PassiveWorker.B);
                            // "lt" is in milliseconds and both fields get seconds, e.g. 90000
                            // becomes 90.
                            PassiveWorker.A = (int) newServiceLivingTime / 1000;
                            PassiveWorker.B = (int) newServiceLivingTime / 1000;
                            EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: AFTER: " + PassiveWorker.A + " | " + PassiveWorker.B);

                            try {
                                final Bundle bundle = new Bundle();
                                bundle.putLong("serviceLivingTime", newServiceLivingTime);
                                // Message what 6 with the bundle as obj; a send failure is logged,
                                // and the fields above stay changed.
                                Message msg = Message.obtain(null, 6, bundle);
                                ((PassiveWorker) target).g.send(msg);
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;
            case 9:
                final boolean[] results = (boolean[]) target;
                // Only element 0 is written; a missing extra gives false.
                results[0] = intent.getBooleanExtra("resultsUpdated", false);
                return;
            case 10:
                ObjectUtils.checkParameter(context, "context");
                ObjectUtils.checkParameter(intent, "intent");
                // Reads the same "resultsUpdated" extra as type 9; nothing is emitted when it is
                // false or no sink is set.
                boolean granted = intent.getBooleanExtra("resultsUpdated", false);
                if (granted) {
                    final PermissionHelper helper = (PermissionHelper) target;
                    final ActiveSink sink = helper.sink;
                    if (sink != null) {
                        sink.emit(helper.currentState());
                    }
                }
                return;
            case 11:
                final OrientationTracker orientationTracker = (OrientationTracker) target;
                final DeviceOrientation currentOrientation = orientationTracker.computeOrientation();
                // Posts only when the orientation differs from the last one seen.
                if (!currentOrientation.equals(orientationTracker.lastOrientation)) {
                    final EventDispatcher dispatcher = orientationTracker.dispatcher;
                    final DeferredCall statusCall = new DeferredCall(25, dispatcher, currentOrientation);
                    dispatcher.handler.post(statusCall);
                }
                // Stored even when unchanged, so the next broadcast compares against this reading.
                orientationTracker.lastOrientation = currentOrientation;
                return;
            default:
                // Every type not listed above, including negative values, lands here.
                if ("close action".equals(intent.getAction())) {
                    WebViewActivity act = (WebViewActivity) target;
                    act.finish();
                }
        }
    }
}
