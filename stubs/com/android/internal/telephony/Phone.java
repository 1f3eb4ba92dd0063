/*
 * Stand-in for the platform's internal telephony and the modem behind it, which are not here:
 * each OEM raw request is logged as lower-case hex under the tag ModemStandIn and answered at
 * once. The system property modem.standin.otasp_needed says the phone still needs provisioning.
 */
package com.android.internal.telephony;

import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

public class Phone {

    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        Log.i("ModemStandIn", hex.toString());
        response.sendToTarget();
    }

    public boolean needsOtaServiceProvisioning() {
        return SystemProperties.getBoolean("modem.standin.otasp_needed", false);
    }
}
