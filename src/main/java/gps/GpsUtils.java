package gps;

import android.location.LocationManager;
import android.os.Build;

/** Whether the device's GPS and its location services are switched on. */
public final class GpsUtils {
    private GpsUtils() {
    }

    public static boolean isGpsEnabled(LocationManager locationManager) {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled(LocationManager locationManager) {
        if (locationManager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return locationManager.isLocationEnabled();
        return isGpsEnabled(locationManager) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
