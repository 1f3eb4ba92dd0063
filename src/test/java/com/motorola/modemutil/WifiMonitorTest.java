package com.motorola.modemutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {
    /**
     * Expected requests; they differ only in the final byte and are compared whole.
     */
    private static final String CONNECTED = "000900a00000000100";
    private static final String DISCONNECTED = "000900a00000000101";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startMonitor() {
        Robolectric.buildService(WifiMonitor.class).create().startCommand(0, 1);
    }

    private void wifi(boolean connected) {
        // Arguments: detailed state, network type Wi-Fi, subtype 0, available, then the coarse
        // state matching the detailed one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Runs the receiver before the caller checks the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> modem() {
        return ShadowLog.getLogsForTag("ModemStandIn").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void wifiChangesReachTheModem() {
        wifi(true);
        wifi(false);
        assertEquals(Arrays.asList(CONNECTED, DISCONNECTED), modem());
    }

    @Test
    public void nothingIsSentWhileOtaProvisioningIsNeeded() {
        ShadowSystemProperties.override("modem.standin.otasp_needed", "true");
        wifi(true);
        assertTrue(modem().isEmpty());
        // The first entry under that tag must be the refusal, so nothing else may be logged there
        // before it.
        assertEquals("Not OTA provisioned yet. Do not send WiFi state.",
                ShadowLog.getLogsForTag("MotoUtils").get(0).msg);
    }

    @Test
    public void callsReportDisconnectedUntilIdle() {
        wifi(true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Drained after each state change so that both the off-hook and the idle state reach the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Connected from the broadcast, disconnected during the call, then connected again once
        // idle.
        assertEquals(Arrays.asList(CONNECTED, DISCONNECTED, CONNECTED), modem());
    }
}
