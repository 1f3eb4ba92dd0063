/*
 * Reports WiFi connect and disconnect transitions through OemRequestSender.sendWiFiStatus, with
 * call state taking priority. In any non-idle call state it reports disconnected, and when calls
 * return to idle it reports the last WiFi state it saw. The connectivity receiver and the
 * call-state listener share mLastConnected and mInCall, both running through sendWiFiStatus, which
 * does nothing once onDestroy has cleared mSender.
 */
package com.motorola.modemutil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class WifiMonitor extends Service{

    private OemRequestSender mSender = null;
    private boolean mRegistered = false;
    /**
     * Starts as false, so the first broadcast showing WiFi connected is sent, while an initial
     * disconnected one is not.
     */
    private boolean mLastConnected = false;
    private boolean mInCall = false; // whether a call is active

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registration happens once per instance. START_REDELIVER_INTENT below asks the system to
        // restart the service with its last intent if it is killed.
        if (!mRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mIntentReceiver, filter);
            mRegistered = true;

            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        if (mSender == null) {
            mSender = new OemRequestSender();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRegistered) {
            unregisterReceiver(mIntentReceiver);
        }

        // Stops call-state callbacks so that they no longer reach this instance after destruction.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        }

        mSender = null;
    }

    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Currently only deal with WiFi connectivity change bcast
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Only real changes are passed on. A change during a call updates
                    // mLastConnected without sending it, and the idle callback sends it later.
                    if (mLastConnected != networkInfo.isConnected()) {
                        mLastConnected = networkInfo.isConnected();
                        if (!mInCall) {
                            sendWiFiStatus(mLastConnected);
                        }
                    }
                }
            }
        }
    };

    public void sendWiFiStatus(boolean connected) {
        if (mSender != null) {
            mSender.sendWiFiStatus(connected);
        }
    }

    PhoneStateListener mCallListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // For example, with WiFi connected, a call starting sends false and the call ending
            // sends true again.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mInCall = false;
                // Check the suspended WLAN state resulted from probable call
                sendWiFiStatus(mLastConnected);
            } else {
                mInCall = true;
                // Send WLAN suspended state always if in call
                sendWiFiStatus(false);
            }
        }
    };
}
