/*
 * Receives broadcasts to start the two background services after boot and to keep the FieldMenu
 * component's enabled state in step with the ro.bootmode system property. The component check
 * reads the current setting first and writes only when it disagrees with the boot mode, so
 * repeated broadcasts cause no extra writes.
 */
package com.motorola.modemutil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Reacts to every broadcast it receives. Only the boot-completed action starts
 * OrientationNotifier and WifiMonitor, but the FieldMenu check below runs for any action.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                context.startService(new Intent(context, OrientationNotifier.class));
                context.startService(new Intent(context, WifiMonitor.class));
            }
        }
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, FieldMenu.class);
        if (pm != null && component != null) {
            int state = pm.getComponentEnabledSetting(component);
            // The property reads as normal when unset, so only an explicit bp-tools boot mode
            // enables FieldMenu. In any other mode, an enabled component is returned to its
            // default state rather than being disabled outright.
            if (TextUtils.equals("bp-tools", SystemProperties.get("ro.bootmode", "normal"))) {
                if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    // DONT_KILL_APP keeps this app's process running while its own component state
                    // changes.
                    pm.setComponentEnabledSetting(component, PackageManager
                            .COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            } else {
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    pm.setComponentEnabledSetting(component, PackageManager
                            .COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                }
            }
        }

    }

}
