// Stand-in for Instabug's ShakeDetector: reports a shake when the accelerometer reads more than the threshold beyond gravity.
package com.instabug.library.internal.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private static final long MIN_GAP_NS = 250000000L;

    public interface Listener {
        void onShakeDetected();
    }

    private Listener listener;
    private float threshold = 12f;
    private long lastShake;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // Acceleration in m/s^2 above gravity that counts as a shake.
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        // One reading per jolt: readings closer than MIN_GAP_NS to the last shake are the same movement.
        if (force > threshold && event.timestamp - lastShake > MIN_GAP_NS) {
            lastShake = event.timestamp;
            if (listener != null) {
                listener.onShakeDetected();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
