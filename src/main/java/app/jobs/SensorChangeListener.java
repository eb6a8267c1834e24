/*
 * Caches the latest proximity, light and magnetic field magnitude readings into fields of the
 * owning IndoorOutdoorDetector. Each event overwrites the previous value, with no smoothing.
 */
package app.jobs;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class SensorChangeListener implements SensorEventListener {
    public final IndoorOutdoorDetector owner;

    public SensorChangeListener(IndoorOutdoorDetector outerInstance) {
        this.owner = outerInstance;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // The values 8, 5 and 2 are the platform's Sensor.TYPE_PROXIMITY, TYPE_LIGHT and
        // TYPE_MAGNETIC_FIELD.
        if (event.sensor.getType() == 8) {
            owner.proximityValue = event.values[0];
        }
        if (event.sensor.getType() == 5) {
            owner.lightValue = event.values[0];
        }
        if (event.sensor.getType() == 2) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The Euclidean length of the field vector; for example, readings (30, 0, 40) give 50.
            owner.magneticMagnitude = (float) Math.sqrt((double) (x*x + y*y + z*z));
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
