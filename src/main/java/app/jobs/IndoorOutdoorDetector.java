package app.jobs;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Tells indoor from outdoor while a test runs: GPS satellites used in a fix (GpsStatusChangeListener)
 * and the light, proximity and magnetic sensors (SensorChangeListener). Outdoors means at least 4
 * satellites in the fix, or daylight (1000 lx or more) with nothing covering the sensor.
 */
public final class IndoorOutdoorDetector {
    private static volatile IndoorOutdoorDetector instance;

    public final Context context;
    public final LocationManager locationManager;
    private final SensorManager sensorManager;
    private final SensorChangeListener sensorListener = new SensorChangeListener(this);
    private final GpsStatusChangeListener gpsListener = new GpsStatusChangeListener(this);
    public volatile float proximityValue = -1f;
    public volatile float lightValue = -1f;
    public volatile float magneticMagnitude = -1f;
    public volatile int satellitesInFix = -1;
    private boolean started;

    private IndoorOutdoorDetector(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static IndoorOutdoorDetector getInstance(Context context) {
        if (instance == null) {
            synchronized (IndoorOutdoorDetector.class) {
                if (instance == null) {
                    instance = new IndoorOutdoorDetector(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        if (sensorManager != null) {
            for (int type : new int[]{Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, Sensor.TYPE_MAGNETIC_FIELD}) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        try {
            if (locationManager != null && ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.addGpsStatusListener(gpsListener);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        if (locationManager != null) locationManager.removeGpsStatusListener(gpsListener);
    }

    public static void processGpsStatus(IndoorOutdoorDetector owner, GpsStatus status) {
        if (status == null) return;
        int used = 0;
        for (GpsSatellite satellite : status.getSatellites()) {
            if (satellite.usedInFix()) used++;
        }
        owner.satellitesInFix = used;
    }

    /** "OUTDOOR", "INDOOR", or "UNKNOWN" before anything was measured. */
    public static String getStatus() {
        IndoorOutdoorDetector detector = instance;
        if (detector == null || (detector.satellitesInFix < 0 && detector.lightValue < 0)) return "UNKNOWN";
        boolean covered = detector.proximityValue == 0f;
        if (detector.satellitesInFix >= 4 || (!covered && detector.lightValue >= 1000f)) return "OUTDOOR";
        return "INDOOR";
    }

    public static void addToJson(Context context, Location location, JSONObject json) {
        try {
            IndoorOutdoorDetector detector = getInstance(context);
            JSONObject result = new JSONObject();
            result.put("Status", getStatus());
            result.put("SatellitesInFix", detector.satellitesInFix);
            result.put("Light", detector.lightValue);
            result.put("Proximity", detector.proximityValue);
            result.put("Magnetic", detector.magneticMagnitude);
            if (location != null) result.put("LocationAccuracy", location.getAccuracy());
            json.put("IndoorOutdoor", result);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    // The other names the SDK's files call addToJson by.
    public static void addDetectionResult(Context context, Location location, JSONObject json) {
        addToJson(context, location, json);
    }

    public static void detect(Context context, Location location, JSONObject json) {
        addToJson(context, location, json);
    }
}
