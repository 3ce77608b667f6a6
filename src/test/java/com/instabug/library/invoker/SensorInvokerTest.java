/*
 * Feeds fake accelerometer readings through a SensorInvoker and counts how often it reports a
 * shake. Timestamps rise by 0.3 s per reading. A shake needs three strong readings, and after a
 * shake, further strong readings count for nothing until three seconds of idle main-looper time
 * have passed. Sensitivity raises the bar, and stopping unregisters the detector.
 */
package com.instabug.library.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.instabug.library.internal.sensor.ShakeDetector;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorInvokerTest {
    private final SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final ShakeDetector detector = new ShakeDetector();
    private int shakes;
    private long time;

    /**
     * The accelerometer is added before the invoker is built and started, so there is a sensor for
     * it to register on.
     */
    private SensorInvoker listen() {
        shadowOf(manager).addSensor(accelerometer);
        SensorInvoker invoker = new SensorInvoker(detector, () -> shakes++, manager);
        invoker.setListening(true);
        return invoker;
    }

    // Readings along z in m/s^2, 0.3 s apart; a phone at rest reads gravity.
    private void jolts(float... readings) {
        for (float z : readings) {
            // 300,000,000 ns is 0.3 s, and the clock keeps rising across calls.
            time += 300000000L;
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, z}).setTimestamp(time).build());
        }
    }

    private void quietSpell() {
        // Runs the main-looper tasks delayed by up to 3 s, which is what re-arms shake counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void threeJoltsMakeAShakeAndTheCountResetsAfterItsDelay() {
        listen();
        // The gravity reading between two jolts neither counts nor resets them, so after two jolts
        // there is still no shake.
        jolts(30, 9.8f, 30);
        assertEquals(0, shakes);
        jolts(30);
        assertEquals(1, shakes);
        // Straight after a shake, even three more jolts give nothing.
        jolts(30, 30, 30);
        assertEquals(1, shakes);
        quietSpell();
        jolts(30, 30, 30);
        assertEquals(2, shakes);
    }

    @Test
    public void sensitivityAndStoppingTakeEffect() {
        SensorInvoker invoker = listen();
        // At 25, readings of 30 no longer count, but readings of 40 do.
        invoker.setSensitivity(25);
        jolts(30, 30, 30);
        assertEquals(0, shakes);
        quietSpell();
        jolts(40, 40, 40);
        assertEquals(1, shakes);
        quietSpell();
        invoker.setListening(false);
        // Stopping unregisters the detector, so later readings are not counted.
        assertFalse(shadowOf(manager).hasListener(detector));
        jolts(40, 40, 40);
        assertEquals(1, shakes);
    }
}
