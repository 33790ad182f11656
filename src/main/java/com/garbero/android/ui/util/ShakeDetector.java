package com.garbero.android.ui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects accelerometer shakes.
 * 
 */
public class ShakeDetector {

    public interface OnDeviceShakenListener {

        public void onDeviceShaken(float accel);

    }

    private static final String TAG = ShakeDetector.class.getSimpleName();

    /**
     * In m/s², compared against the filtered change in acceleration magnitude.
     */
    private static final float SHAKE_THRESHOLD = 7;

    /**
     * Minimum gap in milliseconds between dispatched shakes.
     */
    protected static final long SHAKE_TIMEOUT = 1500;

    private SensorManager sensorManager;

    private boolean enabled = false;
    private boolean listening = false;

    /**
     * Weak references let listeners be collected without removal; cleared entries are pruned
     * during dispatch.
     */
    private List<WeakReference<OnDeviceShakenListener>> deviceShakenListeners =
            Collections.synchronizedList(new ArrayList<WeakReference<OnDeviceShakenListener>>());

    private float lastAcceleration = SensorManager.GRAVITY_EARTH;
    private float currentAcceleration = SensorManager.GRAVITY_EARTH;
    /**
     * Each sample adds 0.9 times the change in magnitude, so this equals 0.9 × (magnitude −
     * GRAVITY_EARTH). The threshold of 7 is reached at about 9.81 + 7 / 0.9 ≈ 17.6 m/s².
     */
    private float acceleration = 0.00f;

    public ShakeDetector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isListening() {
        return listening;
    }

    @Override
    protected void finalize() {
        // Unregisters the sensor listener if the detector is collected while still listening.
        disable();
        try {
            super.finalize();
        } catch (Throwable t) {
            // ignore for now
        }
    }

    public void addOnDeviceShakenListener(OnDeviceShakenListener dsl) {
        if (dsl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        // Locks on the class, so all detectors share one lock.
        synchronized (ShakeDetector.class) {
            deviceShakenListeners.add(new WeakReference<ShakeDetector.OnDeviceShakenListener>(dsl));
        }
    }

    public boolean removeOnDeviceShakenListener(OnDeviceShakenListener dsl) {
        if (dsl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        boolean result = false;
        synchronized (ShakeDetector.class) {
            result = Common.removeFromReferencesList(deviceShakenListeners, dsl);
        }
        return result;
    }

    /**
     * Enables shake detection and starts listening to the accelerometer.
     */
    public void enable() {
        // enabled must be set first; resume registers only when enabled.
        enabled = true;
        resume();
    }

    /**
     * Disables all shake detection activities.
     */
    public void disable() {
        // Pauses before clearing enabled; repeating the call does nothing further.
        pause();
        enabled = false;
    }

    /**
     * Enables or disables shake detection.
     * 
     * @param enabled If true, this is equivalent to a call of enable(). If
     *            false, this is equivalent to a call of disable().
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    /**
     * Pauses shake detection for the current activity.
     */
    public void pause() {
        // pause and resume leave enabled as is, so resume restarts only a detector that is still
        // enabled.
        if (listening) {
            sensorManager.unregisterListener(sensorListener);
            listening = false;
        }
    }

    /**
     * Same as enable(), but this does not actually enable detection for all
     * activities; merely for the current one. In effect, it reverses the latest
     * call to pause().
     */
    public void resume() {
        if (enabled && !listening) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        private long prevShakeTime;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing.
        }

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            lastAcceleration = currentAcceleration;
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = currentAcceleration - lastAcceleration;
            float newAcceleration = acceleration + 0.9f * delta;
            // Fires only on an upward crossing of the threshold, not on every sample above it.
            if (newAcceleration >= SHAKE_THRESHOLD && acceleration < SHAKE_THRESHOLD) {
                LibLog.d(TAG, "Detected shake (acceleration = " + Float.toString(newAcceleration) + " m/s^2");
                if (System.currentTimeMillis() - prevShakeTime > SHAKE_TIMEOUT) {
                    dispatchDeviceShaken(newAcceleration);
                }
                // Updated on every crossing, even a suppressed one, so crossings less than 1.5 s
                // apart keep extending the quiet period. It starts at 0, so the first crossing
                // always dispatches.
                prevShakeTime = System.currentTimeMillis();
            }
            acceleration = newAcceleration;
        }

        private void dispatchDeviceShaken(float acceleration) {
            synchronized (ShakeDetector.class) {
                // A copy is walked: a listener may remove itself while it is told (the client does,
                // to pause detection while a report is open).
                for (WeakReference<OnDeviceShakenListener> ref : new ArrayList<WeakReference<OnDeviceShakenListener>>(deviceShakenListeners)) {
                    OnDeviceShakenListener dsl = ref.get();
                    if (dsl != null) {
                        dsl.onDeviceShaken(acceleration);
                    } else {
                        deviceShakenListeners.remove(ref);
                    }
                }
            }
        }

    };

}
