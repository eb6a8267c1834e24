/*
 * Turns broadcasts into static flags of PassiveMeasurementsService, and mode decides which intents
 * an instance handles. PassiveMeasurementTask registers one instance of each kind. The non-zero
 * one handles the active-test and location-required actions, and the zero one handles state
 * broadcasts whose "state" extra reports the start and finish of a Wi-Fi speed test. The flags are
 * static, so every thread that reads them through PassiveMeasurementsService sees the same values.
 */
package passive.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BaseBundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

public final class PassiveBroadcastReceiver extends BroadcastReceiver {
    // 0: tracks background test state, otherwise: tracks active test and location changes
    public final int mode;
    public final PassiveMeasurementsService service;

    public PassiveBroadcastReceiver(PassiveMeasurementsService passiveMeasurementsService, int mode) {
        this.mode = mode;
        this.service = passiveMeasurementsService;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (this.mode != 0) {
            EDebug.l("! listenActiveTestsChanges()");
            // Intents without an action are ignored. The action is compared exactly, so any action
            // other than the three below has no effect.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            BaseBundle extras = intent.getExtras();
            EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());
            if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                PassiveMeasurementsService.isActiveTestRunning = true;
            } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                PassiveMeasurementsService.isActiveTestRunning = false;
            } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION") && extras != null) {
                // This branch needs non-null extras, and a missing "isLocation" key counts as
                // true. When the flag is true the listener receives null, and when it is false the
                // listener receives a new Location with provider "DEBUG".
                PassiveMeasurementsService.isEnabled = extras.getBoolean("isLocation", true);
                if (PassiveMeasurementsService.isEnabled) {
                    this.service.locationListener.onLocation(null);
                } else {
                    EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                    this.service.locationListener.onLocation(new Location("DEBUG"));
                }
            }
        } else {
            try {
                // Nothing happens without a "state" string. Values other than the two below leave
                // isWifiSpeedTestRunning unchanged.
                if (intent == null || intent.getExtras() == null || intent.getExtras().getString("state", null) == null) {
                    return;
                }
                String string = intent.getExtras().getString("state", "");
                if (string.contentEquals("WST_STARTED")) {
                    PassiveMeasurementsService.isWifiSpeedTestRunning = true;
                } else if (string.contentEquals("WST_FINISHED")) {
                    PassiveMeasurementsService.isWifiSpeedTestRunning = false;
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }
}
