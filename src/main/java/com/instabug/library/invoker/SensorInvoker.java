package com.instabug.library.invoker;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import com.instabug.library.internal.sensor.ShakeDetector;

/**
 * A small class used to invoke a listener from the magnitude of a
 * {@link com.instabug.library.internal.sensor.ShakeDetector}
 */
public final class SensorInvoker {

    /**
     * Handler is bound to the looper of the constructing thread, which must therefore have one.
     */
    Handler handler;
    private ShakeDetector sensor;
    private ShakeDetector.Listener sensorListener = new ShakeEventHandler(this);
    private SensorManager sensorManager;
    /**
     * Shake counter kept by the shake handler; resetRunnable sets it back to 0.
     */
    int count = 0;

    Runnable resetRunnable = new ResetCountRunnable(this);

    ShakeListener listener;

    /**
     * A listener interface to notify when the device is shaken.
     *
     */
    public interface ShakeListener {
        void onShake();
    }


    public SensorInvoker(ShakeDetector sensor, ShakeListener listener, SensorManager sensorManager) {
        handler = new Handler();
        this.sensor = sensor;
        this.listener = listener;
        this.sensorManager = sensorManager;
        // Registers the detector's callback here, so shakes reach the listener only once
        // setListening(true) is called.
        sensor.setListener(sensorListener);
    }

    /**
     * Registers or unregisters the listener based on the given parameter.
     *
     * @param listening Indicates whether the  listener should be enabled or disabled
     */
    public final void setListening(boolean listening) {
        if (listening) {
            // A null manager turns registering and unregistering into no-ops.
            if (sensorManager != null) {
                sensorManager.registerListener(sensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensor);
            }
        }
    }

    /**
     * Sets the sensitivity threshold for the listener.
     *
     * @param sensitivity a floating point number specifying the desired sensitivity.
     */
    public final void setSensitivity(float sensitivity) {
        sensor.setThreshold(sensitivity);
    }
}
