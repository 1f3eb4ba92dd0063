/*
 * Turns accelerometer readings into one of four screen rotations (0, 90, 180 or 270 degrees) and
 * reports each change to a listener. OrientationDetector owns the sensor registration, and enable
 * and disable attach or detach the nested SensorEventListenerImpl. That listener smooths the tilt
 * and orientation angles, pauses while the device accelerates or lies near flat, and then picks a
 * rotation through the THRESHOLDS and ROTATE_TO tables. The listener and the first-notify flag are
 * static, so they are shared by every detector in the process.
 */
package com.motorola.modemutil;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationDetector {

    private SensorEventListenerImpl mSensorEventListener;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mRate;
    private boolean mEnabled = false;
    /**
     * Because this field is static, setListener on any instance replaces the listener used by
     * every sensor callback.
     */
    private static OrientationListener mListener = null;
    /**
     * Cleared only after the no-match path in calculateNewRotation has reported the current
     * rotation to a listener, so that initial report happens once per process.
     */
    private static boolean mNeedFirstNotify = true;

    public interface OrientationListener {
        void orientationChanged(int rotation);
    }

    /**
     * Without an accelerometer, mSensor and the event listener stay null, and enable and disable
     * only log a warning.
     */
    public OrientationDetector(Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mRate = SensorManager.SENSOR_DELAY_NORMAL;
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor != null) {
            mSensorEventListener = new SensorEventListenerImpl();
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable() {
        if (mSensor == null) {
            Log.w("MotoUtils", "Cannot detect sensors. Not enabled");
            return;
        }

        // mEnabled keeps the same listener from being registered twice; disable checks it the same
        // way before unregistering.
        if (!mEnabled) {
            mSensorManager.registerListener(mSensorEventListener, mSensor, mRate);
            mEnabled = true;
        }
    }

    public void disable() {
        if (mSensor == null) {
            Log.w("MotoUtils", "Cannot detect sensors. Invalid disable");
            return;
        }

        if (mEnabled) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mEnabled = false;
        }
    }

    public void setListener(OrientationListener l) {
        mListener = l;
    }

    static class SensorEventListenerImpl implements SensorEventListener {

        /**
         * index: mRotation 0 => 0 1 => 90 2 => 180 3 => 270
         */
        private static final int[] orientationValues = new int[] {
                0, 90, 180, 270
        };

        /**
         * THRESHOLDS for rotating to a certain rotation. The first index is the current rotation
         * and the second index is the proposed rotation. A proposed rotation is accepted only when
         * the current mOrientationAngle falls in the THRESHOLDS[current][proposed] range.
         */
        private static final int[][][] THRESHOLDS = new int[][][] {
                // Rotating from Mode 0
                {
                        { 60, 150 }, { 150, 240 }, { 240, 300 }
                }, // Rotating from mRotation 1 (90 degrees)
                {
                        { 0, 30 }, { 150, 240 }, { 240, 300 }, { 300, 360 }
                }, // Rotating from mRotation 2 (180 degrees)
                {
                        { 0, 30 }, { 30, 120 }, { 240, 330 }, { 330, 360 }
                }, // Rotating from mRotation 3 (270 degrees)
                {
                        { 0, 60 }, { 60, 120 }, { 120, 210 }, { 330, 360 }
                },
        };

        /**
         * We will map the mOrientationAngle proposed by the OrientationSensor to a new mRotation
         * based on the ROTATE_TO table below. Before using the values from this table, we check the
         * validity of the proposal by checking that the proposed value falls in the range defined
         * in the THRESHOLDS table above.
         */
        private static final int[][] ROTATE_TO = new int[][] {
                // Rotate to this mode if a rotate proposal is accepted
                {
                        1, 2, 3
                }, // Rotating from mode 0
                {
                        0, 2, 3, 0
                }, // Rotating from mode 1
                {
                        0, 1, 3, 0
                }, // Rotating from mode 2
                {
                        0, 1, 2, 0
                }, // Rotating from mode 3
        };

        /** Maximum allowable tilt going into a screen rotation. */
        private static final int MAX_TRANSITION_TILT[] = new int[] {
                75, 75, 75, 75
        }; // All rotations are the same

        /**
         * computeLowpassAlpha returns 200/(millis+200): 100 ms gives about 0.67, 500 ms about
         * 0.29, and 2000 ms about 0.09. A larger alpha follows new readings faster.
         */
        private static final float DEFAULT_LOWPASS_ALPHA = computeLowpassAlpha(100);
        private static final float TILTED_LOWPASS_ALPHA = computeLowpassAlpha(500);
        private static final float ACCELERATING_LOWPASS_ALPHA = computeLowpassAlpha(2000);

        /**
         * Holds an index 0–3 into orientationValues, THRESHOLDS and ROTATE_TO. It changes only in
         * calculateNewRotation, and always to a ROTATE_TO value, each of which is 0–3.
         */
        private int mRotation = 0;

        private float mTiltAngle = 0.0f;
        private float mOrientationAngle = 0.0f;

        private int mAccelerationDistrust = 0;
        private int mTiltDistrust = 0;

        private static float computeLowpassAlpha(int millis) {
            int pollingLatency = 200; // 0.2 seconds
            return pollingLatency / (float) (millis + pollingLatency);
        }

        /**
         * Finds the first range in THRESHOLDS[mRotation] that contains the angle (min inclusive,
         * max exclusive) and maps that range's index through ROTATE_TO. For example, at rotation 0
         * an angle of 100 falls in {60,150} at index 0, ROTATE_TO[0][0] is 1, and the listener
         * receives 90. No ROTATE_TO row contains its own row number, so every accepted proposal is
         * a real change.
         */
        private void calculateNewRotation(float orientation, float tiltAngle) {

            int row = -1;

            int[][] zone = THRESHOLDS[mRotation];

            for (int i = 0; i < zone.length; i++) {
                int min = zone[i][0];
                int max = zone[i][1];
                if (orientation >= min && orientation < max) {
                    row = i;
                    break;
                }
            }

            // No range matched, for example 330 at rotation 0. The rotation is kept, and only the
            // first such reading with a listener set reports the current angle.
            if (row == -1) {
                if (mNeedFirstNotify) {
                    if (mListener != null) {
                        mListener.orientationChanged(orientationValues[mRotation]);
                        mNeedFirstNotify = false;
                    }
                }
                return;
            }

            int proposedRotation = ROTATE_TO[mRotation][row];
            // A proposal made while tilted past the target's limit (75 for all four rotations) is
            // ignored, and mRotation stays as it was.
            if (tiltAngle > MAX_TRANSITION_TILT[proposedRotation]) {
                return;
            }

            mRotation = proposedRotation;

            if (mListener != null) {
                mListener.orientationChanged(orientationValues[mRotation]);
            }
        }

        private float lowpassFilter(float current, float old, float alpha) {
            return ((current * alpha) + (old * (1.0f - alpha)));
        }

        private float vectorMagnitude(float x, float y, float z) {
            return (float) Math.sqrt(x * x + y * y + z * z);
        }

        /**
         * Gives the angle of the reading vector against the screen plane in degrees, using 180/π.
         * z equal to the magnitude gives 90, and z = 0 gives 0.
         */
        private float tiltAngle(float z, float magnitude) {
            return (float) Math.asin(z / magnitude) * 57.2957795f;
        }

        /**
         * For each reading, this updates the acceleration distrust and smooths the tilt:
         * unfiltered when the device is steady, alpha about 0.09 while it accelerates. It then
         * applies the near-flat check. Only when tilt distrust is zero does it smooth the
         * orientation angle and test for a rotation.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            final float magnitude = vectorMagnitude(x, y, z);
            final float deltaMagnitude = Math.abs(magnitude - SensorManager.GRAVITY_EARTH);
            handleAccelerationDistrust(deltaMagnitude);
            float alpha = (mAccelerationDistrust > 0) ? ACCELERATING_LOWPASS_ALPHA : 1.0f;

            final float tiltAngle = tiltAngle(z, magnitude);
            mTiltAngle = lowpassFilter(tiltAngle, mTiltAngle, alpha);
            final float absoluteTiltAngle = Math.abs(mTiltAngle);

            checkFullyTilted(absoluteTiltAngle);

            // When tilt is changing rapidly, pause processing
            if (mTiltDistrust > 0) {
                return;
            }

            float newOrientationAngle = computeNewOrientation(x, y);
            filterOrientation(absoluteTiltAngle, newOrientationAngle);

            calculateNewRotation(mOrientationAngle, absoluteTiltAngle);
        }

        private void handleAccelerationDistrust(final float deltaMagnitude) {
            // Ignore readings recorded while the device is accelerating
            if (deltaMagnitude > 1.5) {
                // Each reading more than 1.5 m/s² away from gravity raises the counter by one, up
                // to 5, and each calmer reading lowers it by one. After five jolts, it takes five
                // calm readings to bring it back to 0.
                if (mAccelerationDistrust < 5) {
                    ++mAccelerationDistrust;
                }
            } else {
                if (mAccelerationDistrust > 0) {
                    --mAccelerationDistrust;
                }
            }
        }

        private void checkFullyTilted(final float absoluteTiltAngle) {
            // Above 75 degrees the device lies near flat, so the smoothed angle is pinned to the
            // current rotation's angle and tilt distrust is set to 3. Once tilt drops back, the
            // next two readings still return early (3→2, 2→1), and the third (1→0) is processed.
            if (absoluteTiltAngle > 75) {
                // If way out of flat, pause processing for a bit
                if (mRotation == 0) {
                    mOrientationAngle = 0;
                } else if (mRotation == 1) {
                    mOrientationAngle = 90;
                } else if (mRotation == 2) {
                    mOrientationAngle = 180;
                } else {
                    mOrientationAngle = 270;
                }
                if (mTiltDistrust < 3) {
                    mTiltDistrust = 3;
                }
            } else {
                if (mTiltDistrust > 0) {
                    --mTiltDistrust;
                }
            }
        }

        private float computeNewOrientation(final float x, final float y) {
            // Gives the angle of the x/y reading within the screen plane. x = 0, y = 9.8 gives 0;
            // x = 9.8, y = 0 gives 90; x = -9.8, y = 0 gives -90, which becomes 270 after the
            // adjustment below.
            float orientationAngle = (float) -Math.atan2(-x, y) * (180.0f / (float) Math.PI);
            if (orientationAngle < 0) {
                // atan2 returns [-180, 180]; normalize to [0, 360]
                orientationAngle += 360;
            }
            return orientationAngle;
        }

        private void filterOrientation(final float absoluteTiltAngle, final float orientationAngle) {
            // Low-pass filter the orientation angle
            float alpha = DEFAULT_LOWPASS_ALPHA;
            // Smoothing is slowest (about 0.09) when acceleration distrust exceeds 1, and medium
            // (about 0.29) when tilt is past 50 or distrust is exactly 1. Otherwise alpha is about
            // 0.67.
            if (mAccelerationDistrust > 1) {
                alpha = ACCELERATING_LOWPASS_ALPHA;
            } else if (absoluteTiltAngle > 50 || mAccelerationDistrust == 1) {
                alpha = TILTED_LOWPASS_ALPHA;
            }
            float currentAngle = orientationAngle;
            float delta = currentAngle - mOrientationAngle;
            // Unwraps the angle across 0/360 so smoothing takes the short way. For example, old
            // 350 and new 10 give delta -340, so 370 is filtered: 370·0.67 + 350·0.33 ≈ 363.3,
            // which wraps back to about 3.3.
            if (delta > 180.0f) {
                currentAngle -= 360.0f;
            } else if (delta < -180.0f) {
                currentAngle += 360.0f;
            }
            mOrientationAngle = lowpassFilter(currentAngle, mOrientationAngle, alpha);
            if (mOrientationAngle > 360.0f) {
                mOrientationAngle -= 360.0f;
            } else if (mOrientationAngle < 0) {
                mOrientationAngle += 360.0f;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
