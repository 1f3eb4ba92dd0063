/*
 * Runs an OrientationDetector in the background and forwards each reported rotation angle to
 * OemRequestSender.sendOrientationData. While the screen is on, the sensor stays enabled. While it
 * is off, a handler loop checks the mobile packet counters and keeps the sensor on only while
 * traffic is flowing. A screen on/off receiver switches between the two modes.
 */
package com.motorola.modemutil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class OrientationNotifier extends Service implements OrientationDetector.OrientationListener {

    private boolean DEBUG = false;
    private OrientationDetector mDetector = null;
    private OemRequestSender mSender = null;
    private Handler mHandler = new Handler();
    private boolean mRegistered = false;
    private long mTxPkts = -1;
    private long mRxPkts = -1;
    private static long INTERVAL_SCREEN_OFF = 1000; // 1 sec.
    private static long INITIAL_ENABLED_INTERVAL = 2000; // 2 sec.

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mRegistered and the null checks make repeated start commands reuse the receiver,
        // detector and sender instead of creating new ones.
        if (!mRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mIntentReceiver, filter);
            mRegistered = true;
        }
        if (mDetector == null) {
            mDetector = new OrientationDetector(this);
            if (mDetector != null) {
                mDetector.setListener(this);
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The starting mode follows the current screen state, because the receiver only
                // sees later on/off changes.
                if (pm.isScreenOn()) {
                    mDetector.enable();
                } else {
                    startPolling();
                }
            }
        }

        if (mSender == null) {
            mSender = new OemRequestSender();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDetector != null) {
            mDetector.disable();
        }
        if (mRegistered) {
            unregisterReceiver(mIntentReceiver);
        }
        // Clearing mDetector also ends the polling loop: a still-queued mPolling run sees null and
        // does not post again.
        mDetector = null;
        mSender = null;
        mRegistered = false;
    }

    @Override
    public void orientationChanged(int newOrientation) {
        if (mSender != null) {
            mSender.sendOrientationData(newOrientation);
        }
    }

    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (DEBUG) {
                    Log.d("MotoUtils", "BCAST " + intent);
                }
                String action = intent.getAction();
                if (action == null) return;
                // Turning the screen on cancels any pending poll before enabling the sensor, so
                // the loop cannot disable it afterwards.
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    stopPolling();
                    if (!mDetector.isEnabled()) {
                        mDetector.enable();
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    startPolling();
                }
            }
        }

    };

    private Runnable mPolling = new Runnable() {
        @Override
        public void run() {
            if (mDetector != null) {
                boolean active = checkActivity();
                long ms = INTERVAL_SCREEN_OFF;
                if (active) {
                    if (!mDetector.isEnabled()) {
                        mDetector.enable();
                        ms = INITIAL_ENABLED_INTERVAL;
                    }
                } else {
                    if (mDetector.isEnabled()) {
                        mDetector.disable();
                    }
                }
                mHandler.postDelayed(this, ms);
            }
        }

    };

    private void startPolling() {
        // Removing queued runs first keeps a single poll chain, and the first check then runs at
        // once on the calling thread.
        mHandler.removeCallbacks(mPolling);
        mPolling.run();
    }

    private void stopPolling() {
        mHandler.removeCallbacks(mPolling);
    }

    private boolean checkActivity() {
        long preTxPkts = mTxPkts;
        long preRxPkts = mRxPkts;
        mTxPkts = TrafficStats.getMobileTxPackets();
        mRxPkts = TrafficStats.getMobileRxPackets();

        if (DEBUG) Log.d("MotoUtils", "Traffic Count: Tx = " + mTxPkts + " Rx = " + mRxPkts);

        // Both counters at -1 (TrafficStats.UNSUPPORTED), or both unchanged, count as no activity.
        // The stored counts start at -1, so the first poll reports activity whenever real counts
        // are available.
        if ((mTxPkts == -1 && mRxPkts == -1) ||
                (mTxPkts == preTxPkts && mRxPkts == preRxPkts)) {
            if (DEBUG) Log.d("MotoUtils", "No Activity since the last polling.");
            return false;
        }
        return true;
    }
}
