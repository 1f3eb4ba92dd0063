/*
 * Checks with Robolectric that boot completion in bp-tools mode starts OrientationNotifier and
 * then WifiMonitor and enables FieldMenu. It also checks that any other mode resets FieldMenu to
 * its default state and that a different action starts nothing. The boot helper sets the mode,
 * broadcasts and drains the main looper before any check runs.
 */
package com.motorola.modemutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName menu = new ComponentName(app, FieldMenu.class);

    private void boot(String bootMode) {
        // Set before the broadcast so the receiver reads the mode this test chose.
        ShadowSystemProperties.override("ro.bootmode", bootMode);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are handled on the main looper; without idling here, no service would have
        // been started yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsBothServicesAndEnablesTheMenuInBpTools() {
        boot("bp-tools");
        // Each call takes the next start in order, so these two asserts also require the notifier
        // to start before the monitor.
        assertEquals(OrientationNotifier.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WifiMonitor.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(menu));
    }

    @Test
    public void otherBootModePutsTheMenuBackToItsDefault() {
        // Enabled first, so the default state seen afterwards shows that the receiver reset it.
        app.getPackageManager().setComponentEnabledSetting(menu,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        boot("normal");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(menu));
    }

    @Test
    public void anotherActionStartsNoService() {
        // Calls onReceive directly; a null next service means none was started.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
