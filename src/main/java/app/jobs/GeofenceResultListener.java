/*
 * Handles a successful geofence registration; mode picks which preferences are written. Mode 0
 * stores the main geofence centre as the last active location, and also as the first location when
 * none is stored yet. That first location becomes the anchor of GeofenceHelper's snapping grid.
 * Any other mode stores the big area centre, after which GeofenceHelper no longer registers the
 * big geofence.
 */
package app.jobs;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;

import app.debug.SdkPreferences;

public final class GeofenceResultListener implements OnSuccessListener<Void> {
    // 0: main area geofence, otherwise big area geofence
    public final int mode;
    public final GeofenceHelper helper;
    /**
     * The Location passed at registration. For the main geofence it is the already snapped object.
     */
    public final Location location;

    public GeofenceResultListener(GeofenceHelper helper, Location location, int mode) {
        this.mode = mode;
        this.helper = helper;
        this.location = location;
    }

    @Override
    public final void onSuccess(Void result) {
        switch (mode) {
            case 0:
                EDebug.l("GeofenceHelper::registerGeofence::onSuccess");

                SdkPreferences prefs = SdkPreferences.getInstance(helper.context);
                final SimpleLocation firstLocation = SimpleLocation.create(location);

                EDebug.l("PREF:getTestFirstLocationsJson");
                String prefJson = prefs.getStringPref("TEST_FIRST_LOCATIONS_JSON", null);
                // Written only once, so the grid anchor stays fixed for all later main geofences.
                if (prefJson == null) {

                    final String prefsFirstLocationJson = helper.gson.toJson(firstLocation);
                    EDebug.l("PREF:setTestFirstLocationsJson: " + prefsFirstLocationJson);
                    prefs.putStringPref("TEST_FIRST_LOCATIONS_JSON", prefsFirstLocationJson);
                }

                final String lastActiveGeofenceLocationJson = helper.gson.toJson(firstLocation);
                EDebug.l("PREF:setLastActiveTestGeofenceLocation: " + lastActiveGeofenceLocationJson);
                // Overwritten on every successful main registration.
                prefs.putStringPref("LAST_ACTIVE_TEST_GEOFENCE_LOCATION", lastActiveGeofenceLocationJson);
                break;
            default:
                EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");

                SdkPreferences prefs2 = SdkPreferences.getInstance(helper.context);
                SimpleLocation bigLocation = SimpleLocation.create(location);

                String json = helper.gson.toJson(bigLocation);

                EDebug.l("PREF:setBigTestAreaLocationsJson: " + json);
                // Read back by GeofenceHelper.getBigTestAreaLocation.
                prefs2.putStringPref("TEST_BIG_AREA_LOCATION_JSON", json);
        }
    }
}
