/*
 * Registers two test geofences with Play services: a "MainArea" circle near the device and a 100
 * km "BigArea" circle. addGeofence and requestLocationAndRegisterGeofence set geofencingClient
 * before calling the register methods, which use it, so the register methods need that client to
 * be set first. Both registrations share one lazily created PendingIntent that targets
 * GeofenceBroadcastReceiver. On success, GeofenceResultListener writes locations to
 * SdkPreferences; this class reads them back to skip the big geofence and to snap main centres to
 * a 100 m grid anchored at the first stored location. Failures are only logged through
 * DelegateCallbacks.
 */
package app.jobs;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;

import androidx.core.content.ContextCompat;
import app.debug.LocationFinder;
import app.debug.SdkPreferences;

public final class GeofenceHelper {

    /*
        Class that helps to register test geofences
     */

    public final Context context;
    public final Gson gson;

    public GeofencingClient geofencingClient;
    public PendingIntent pendingIntent = null;

    private static final float VALID_ACCURACY = 50;
    private static final double LOCATION_ERROR_FROM_REFERENCE = 2.0;
    /**
     * 50 * sqrt(2) ≈ 70.71 m, which equals half the diagonal of the 100 m grid cell used in
     * registerMainGeofence.
     */
    public static final float MAIN_AREA_RADIUS = (float) ((VALID_ACCURACY) * Math.sqrt(LOCATION_ERROR_FROM_REFERENCE));

    public GeofenceHelper(Context context) {
        // Keeps the application context, so the helper does not hold on to a shorter-lived one.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
    }

    /**
     * The geofence never expires, reports within about 5 s, and fires enter, exit and dwell. Dwell
     * fires after 180000 ms (3 min) inside the circle.
     */
    public static Geofence buildGeofence(Location location, float radius, String id) {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        radius)
                .setNotificationResponsiveness(5 * 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                        | Geofence.GEOFENCE_TRANSITION_DWELL
                        | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(3 * 60 * 1000)
                .build();
    }

    public final void requestLocationAndRegisterGeofence() {
        geofencingClient = LocationServices.getGeofencingClient(context);
        // With no last known location, nothing is registered.
        Location lastLocation = LocationFinder.getInstance(context).getLastKnownLocation();
        if (lastLocation != null) {
            registerMainGeofence(lastLocation);
            Location bigAreaLocation = getBigTestAreaLocation();
            // The big geofence is registered only while no big area location has been stored.
            if (bigAreaLocation == null) {
                EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                registerBigGeofence(lastLocation);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    public final void addGeofence(Location location) {
        if (location == null) {
            // A null location falls back to the device's last known location.
            requestLocationAndRegisterGeofence();
        } else {
            // The client must be set before the register calls. In this path the big geofence is
            // registered before the main one.
            geofencingClient = LocationServices.getGeofencingClient(context);
            Location bigAreaLocation = getBigTestAreaLocation();
            if (bigAreaLocation == null) {
                EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
                registerBigGeofence(location);
            }
            registerMainGeofence(location);
        }
    }

    public final Location getBigTestAreaLocation() {
        SdkPreferences prefs = SdkPreferences.getInstance(context);
        EDebug.l("PREF:getBigTestAreaLocationsJson");
        // This key is written only by GeofenceResultListener after the big geofence registers
        // successfully.
        String json = prefs.getStringPref("TEST_BIG_AREA_LOCATION_JSON", null);
        if (json == null) {
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");
            return null;
        }
        SimpleLocation simpleLocation = gson.fromJson(json,SimpleLocation.class);
        return simpleLocation.generateLocation();
    }

    @SuppressWarnings("MissingPermission")
    public final void registerBigGeofence(Location location) {
        // Returns silently without fine location permission, so no success or failure callback
        // runs.
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The radius is 100 * 1000 = 100000 m.
        builder.addGeofence(buildGeofence(location, (float) (100 * 1000), "BigArea"));
        // Request code 0 with FLAG_UPDATE_CURRENT gives both registrations the same PendingIntent.
        // It is mutable so Play services can add geofence event extras to the delivered Intent.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Mode 1 makes the listener store this location as the big area location.
        this.geofencingClient.addGeofences(builder.build(), pendingIntent)
                .addOnSuccessListener(new GeofenceResultListener(this, location,1))
                .addOnFailureListener(new DelegateCallbacks(this));
    }

    public final void registerMainGeofence(Location location) {
        // Any exception, including a JSON parse failure, is caught and logged below.
        // registerBigGeofence has no such catch.
        try {
            if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            SdkPreferences prefs = SdkPreferences.getInstance(context);
            EDebug.l("PREF:getTestFirstLocationsJson");
            String firstLocationsJson = prefs.getStringPref("TEST_FIRST_LOCATIONS_JSON", null);

            // With no stored first location, the geofence is centred on the raw location, and a
            // successful registration stores that as the first location.
            if (firstLocationsJson != null) {
                SimpleLocation simpleLocation = gson.fromJson(firstLocationsJson, SimpleLocation.class);
                Location last_location = simpleLocation.generateLocation();

                double lat1 = last_location.getLatitude();
                double lon1 = last_location.getLongitude();
                double lat2 = location.getLatitude();
                double lon2 = location.getLongitude();

                // Distance in meters from the first location, along latitude and longitude
                long[] deltaLocationData = {
                        Math.round((lat2 - lat1) / 57.29577951308232 * 6378137.0),
                        Math.round((lon2 - lon1) / (57.29577951308232 / Math.cos(lat1 * Math.PI / 180.0)) * 6378137.0)
                };
                // Adding 50 m to the magnitude, then restoring the sign, makes the truncating
                // division by 100 round to the nearest cell. For example, 149 m becomes 199 and
                // gives cell 1, 151 m becomes 201 and gives cell 2, and -151 m gives cell -2.
                boolean lessThanZeroX = deltaLocationData[0] < 0;
                boolean lessThanZeroY = deltaLocationData[1] < 0;
                deltaLocationData[0] = Math.abs(deltaLocationData[0]) + 100/2;
                deltaLocationData[1] = Math.abs(deltaLocationData[1]) + 100/2;
                if (lessThanZeroX) {
                    deltaLocationData[0] *= -1;
                }
                if (lessThanZeroY) {
                    deltaLocationData[1] *= -1;
                }

                // Snap the location to a 100 m grid around the first location
                int fx = (int) (deltaLocationData[0] / 100);
                int fy = (int) (deltaLocationData[1] / 100);
                // Converts the cell indices back to degrees from the first location. For example,
                // 230 m north becomes cell 2, a centre 200 m north. Longitude is scaled by the
                // cosine of the first latitude.
                double[] offsetLocations = {
                        fx * 100 / 6378137.0 * 57.29577951308232 + last_location.getLatitude(),
                        fy * 100 / 6378137.0 * 57.29577951308232
                                / Math.cos(last_location.getLatitude() * Math.PI / 180.0) + last_location.getLongitude()
                };
                // Mutates the caller's Location in place. The snapped value is what the success
                // listener stores.
                location.setLatitude(offsetLocations[0]);
                location.setLongitude(offsetLocations[1]);
            }

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofence(buildGeofence(location, MAIN_AREA_RADIUS, "MainArea"));
            if (pendingIntent == null) {
                Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Mode 0 makes the listener record this as the last active main geofence location.
            this.geofencingClient.addGeofences(builder.build(), pendingIntent)
                    .addOnSuccessListener(new GeofenceResultListener(this, location, 0))
                    .addOnFailureListener(new DelegateCallbacks(this));
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
