package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.PassiveWorker;

/**
 * Single receiver whose behaviour is chosen by type; target must be of the class that type's
 * branch casts it to, or onReceive throws ClassCastException. Type 8 is PassiveWorker's receiver of
 * the SDK state broadcast, type 9 the Wi-Fi test's scan-results receiver. The other types were
 * library receivers that no code here registers, and they were removed.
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

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 8:
                try {
                    // Only state "PM_CLT" with a positive "lt" extra changes anything; any other
                    // broadcast is ignored.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null && intent.getExtras().getString("state", "").contentEquals("PM_CLT")) {

                        final long newServiceLivingTime = intent.getExtras().getLong("lt", 0L);
                        EDebug.l("PassiveWorker::listenSDKStates():PM_CLT: newServiceLivingTime -> " + newServiceLivingTime);

                        if (newServiceLivingTime > 0) {

                            EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: BEFORE: " + PassiveWorker.maxSessionTime + " | " + PassiveWorker.maxSessionTimeWhileCharging);
                            // "lt" is in milliseconds and both fields get seconds, e.g. 90000
                            // becomes 90.
                            PassiveWorker.maxSessionTime = (int) (newServiceLivingTime / 1000);
                            PassiveWorker.maxSessionTimeWhileCharging = (int) (newServiceLivingTime / 1000);
                            EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: AFTER: " + PassiveWorker.maxSessionTime + " | " + PassiveWorker.maxSessionTimeWhileCharging);

                            try {
                                final Bundle bundle = new Bundle();
                                bundle.putLong("serviceLivingTime", newServiceLivingTime);
                                // Message what 6 with the bundle as obj; a send failure is logged,
                                // and the fields above stay changed.
                                Message msg = Message.obtain(null, 6, bundle);
                                ((PassiveWorker) target).serviceMessenger.send(msg);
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
            default:
        }
    }
}
