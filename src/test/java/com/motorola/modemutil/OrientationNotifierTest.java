package com.motorola.modemutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OrientationNotifierTest {
    /**
     * Whole expected requests for the two rotations; they are compared as strings and never
     * parsed.
     */
    private static final String ROTATION_0 = "1b000002160000000000000000000000000000000000";
    private static final String ROTATION_90 = "1b00000216000000000000000000000000005a000000";

    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor accelerometer;
    private ShadowSensorManager sensors;

    @Before
    public void startNotifierWithScreenOn() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The screen is set interactive before the service is created, so it starts with the
        // detector registered.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        Robolectric.buildService(OrientationNotifier.class).create().startCommand(0, 1);
    }

    private void readings(int count, float x, float y, float z) {
        for (int i = 0; i < count; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
        }
    }

    private static List<String> modem() {
        return ShadowLog.getLogsForTag("ModemStandIn").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private static String lastSent() {
        List<String> sent = modem();
        // Null when nothing was sent, so assertEquals fails with a message instead of an index
        // error.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void rotationsReachTheModem() {
        // Five readings with gravity along x are expected to produce the 90 request; five along y
        // then switch it back to 0.
        readings(5, SensorManager.GRAVITY_EARTH, 0, 0);
        assertEquals(ROTATION_90, lastSent());
        readings(5, 0, SensorManager.GRAVITY_EARTH, 0);
        assertEquals(ROTATION_0, lastSent());
    }

    @Test
    public void tiltBeyond75DegreesPausesUntilTheThirdFlatReading() {
        // Vector length is about 9.81 with z at 9.69, so it lies about 81 degrees out of the x-y
        // plane, past 75. The next two flat readings send nothing and the third does.
        readings(3, 1.5f, 0, 9.69f);
        readings(2, SensorManager.GRAVITY_EARTH, 0, 0);
        assertTrue(modem().isEmpty());
        readings(1, SensorManager.GRAVITY_EARTH, 0, 0);
        assertEquals(ROTATION_90, lastSent());
    }

    private void poll(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffRunsTheDetectorOnlyWhileMobilePacketsMove() {
        assertFalse(sensors.getListeners().isEmpty());
        // Equal counts, so the first one-second poll after screen off sees no mobile traffic and
        // drops the listener.
        ShadowTrafficStats.setMobileTxPackets(5);
        ShadowTrafficStats.setMobileRxPackets(5);
        broadcast(Intent.ACTION_SCREEN_OFF);
        poll(1000);
        assertTrue(sensors.getListeners().isEmpty());

        // One more received packet: the next poll registers the detector, which survives one quiet
        // poll and is gone after the second.
        ShadowTrafficStats.setMobileRxPackets(6);
        poll(1000);
        assertFalse(sensors.getListeners().isEmpty());
        poll(1000);
        assertFalse(sensors.getListeners().isEmpty());
        poll(1000);
        assertTrue(sensors.getListeners().isEmpty());

        // Screen on registers the listener at once, and five seconds of polling leave it in place
        // even though the counts do not change.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(sensors.getListeners().isEmpty());
        poll(5000);
        assertFalse(sensors.getListeners().isEmpty());
    }
}
