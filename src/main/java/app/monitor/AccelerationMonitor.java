/*
 * Detects shakes from the device accelerometer and notifies registered Runnables when enough of
 * them happen close together. SensorListener accepts only accelerometer events of medium or better
 * accuracy. Every accepted sample drives the switch between a 60 ms active sampling period and a
 * 400 ms hibernate period. A sample whose magnitude reaches threshold and that flips sign past a
 * limit on some axis is recorded in a Counter. The Counter fires after 6 such shakes within 3
 * seconds and hands off to a new thread that runs the listeners. Instances come only from start(),
 * and stop() releases the sensor, the listeners and the context.
 */
package app.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import app.settings.ShakeSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reporting.ErrorReporter;

public class AccelerationMonitor {
    private static final String TAG;
    private Context context;
    /**
     * Shared with counter, which reads window and threshold from it on every record, so values
     * written by updateConfig apply from the next recorded shake.
     */
    public Counter.CounterSettings settings;
    private final Counter counter;
    private final List<Runnable> listeners;
    /**
     * Minimum sample magnitude for a shake; it comes from ShakeSettings and is also the source of
     * the listener sensitivity.
     */
    public int threshold;
    /**
     * Read by SensorListener.dispatch on every accepted sample to choose active or hibernate
     * handling.
     */
    private Mode mode = Mode.active;
    /**
     * Sampling period in microseconds from the last successful registration; setSampleRate
     * compares against it to skip a needless re-registration.
     */
    private int sampleRate;
    /**
     * Non-null from construction until stop(), which is what isRunning tests.
     */
    private SensorListener listener;

    static {
        TAG = "f";
    }

    private AccelerationMonitor(Context context, ShakeSettings settings) {
        Counter.CounterSettings counterSettings = new Counter.DefaultCounterSettings();
        this.settings = counterSettings;
        this.listeners = new CopyOnWriteArrayList<>();
        // When the counter reaches its threshold it calls onCounterThreshold, which notifies
        // listeners on a new thread.
        this.counter = new Counter(counterSettings, TAG, "AccelerationChangedCounter", new Runnable() {
            @Override
            public final void run() {
                AccelerationMonitor.this.onCounterThreshold();
            }
        });
        this.context = context;
        // Created before updateConfig runs because updateConfig writes the sensitivity into this
        // listener.
        this.listener = new SensorListener();
        updateConfig(settings);
    }

    /**
     * Unregisters and re-registers with the new period. Both callers catch the
     * IllegalStateException that registerListener can throw, so a failed change is reported to
     * ErrorReporter instead of propagating into the sensor callback.
     */
    private void setSampleRate(int rate) {
        if (this.sampleRate == rate) {
            Log.w(TAG, "changeSampleRate: New rate is the same as current rate - " + this.sampleRate);
        } else {
            if (this.listener != null) {
                unregister();
            }
            registerListener(rate);
        }
    }

    /**
     * Returns the first accelerometer the SensorManager lists, or null when that list is null or
     * empty.
     */
    private static Sensor findAccelerometer(SensorManager sensorManager) {
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList != null && !sensorList.isEmpty()) {
            return sensorList.get(0);
        }
        return null;
    }

    private void notifyListeners() {
        for (Runnable runnable : this.listeners) {
            runnable.run();
        }
    }

    /**
     * Slows sampling to 400000 µs (0.4 s) after a quiet stretch; mode is set before the rate
     * change.
     */
    private void hibernate() {
        this.mode = Mode.hibernate;
        try {
            setSampleRate(400000);
        } catch (IllegalStateException reason) {
            ErrorReporter.getInstance().report(new Throwable("Unable to pause listener", reason));
        }
    }

    /**
     * Initial registration at 60000 µs (60 ms). Unlike resume, failures are not caught here, so
     * start() throws IllegalStateException when there is no accelerometer or registration is
     * refused.
     */
    private void activate() {
        this.mode = Mode.active;
        registerListener(60000);
    }

    /**
     * The rate is the sampling period in microseconds passed to SensorManager.registerListener;
     * sampleRate is stored only after registration has succeeded.
     */
    private void registerListener(int rate) {
        SensorManager sm = sensorManager();
        Sensor sensor = findAccelerometer(sm);
        if (sensor == null) {
            throw new IllegalStateException("No accelerometer sensors available on the device.");
        }
        boolean registrationResult = sm.registerListener(this.listener, sensor, rate);
        if (!registrationResult) {
            throw new IllegalStateException("Failed to register on sensor - " + sensor.getName());
        }
        this.sampleRate = rate;
        new StringBuilder().append("Registering listener - SUCCESSFUL. Sample rate: ").append(this.sampleRate);
    }

    /**
     * Returns to the 60 ms period when a strong sample arrives while hibernating.
     */
    private void resume() {
        this.mode = Mode.active;
        try {
            setSampleRate(60000);
        } catch (IllegalStateException reason) {
            ErrorReporter.getInstance().report(new Throwable("Unable to resume listener", reason));
        }
    }

    /**
     * Builds the monitor and registers the sensor listener at once; isAccelerometerAvailable can
     * be checked first to avoid the exception on devices without an accelerometer.
     */
    public static AccelerationMonitor start(Context context, ShakeSettings settings) {
        AccelerationMonitor accelerationMonitor = new AccelerationMonitor(context, settings);
        accelerationMonitor.activate();
        return accelerationMonitor;
    }

    /**
     * Once listener and context are cleared, the instance cannot be restarted; a new start() call
     * is needed.
     */
    public void stop() {
        if (!isRunning()) {
            Log.w(TAG, "stop: Already stopped. Call start() to create another instance");
            return;
        }
        unregister();
        this.listeners.clear();
        this.listener = null;
        this.context = null;
    }

    /**
     * Example: a shake sensitivity of 30 sets threshold 30 and listener sensitivity 10, 21 gives
     * 7, and 12 gives 4, which setSensitivity raises to 5. The counter is always set to 6 shakes
     * within a 3 second window, whatever the settings say.
     */
    public void updateConfig(ShakeSettings settings) {
        this.threshold = settings.getShakeSensitivity();
        this.listener.setSensitivity(this.threshold / 3.0f);
        this.settings.setThreshold(6);
        this.settings.setWindow(3);
    }

    private SensorManager sensorManager() {
        return getSensorManager(this.context);
    }

    private static SensorManager getSensorManager(Context context) {
        return (SensorManager) context.getSystemService("sensor");
    }

    // Sensor timestamps are in nanoseconds, the counter works in milliseconds
    private void recordSample(long timestamp) {
        // Example: 3500123456 ns becomes 3500 ms; integer division drops the sub-millisecond part.
        this.counter.record(timestamp / 1000000);
    }

    /**
     * Runs on the thread that called Counter.record, while the counter's lock is held. Listeners
     * are started on a new thread so they neither block sensor delivery nor hold that lock.
     */
    private void onCounterThreshold() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                AccelerationMonitor.this.notifyListeners();
            }
        }).start();
    }

    /**
     * Static check that needs no monitor instance.
     */
    public static boolean isAccelerometerAvailable(Context context) {
        return findAccelerometer(getSensorManager(context)) != null;
    }

    private void unregister() {
        sensorManager().unregisterListener(this.listener);
    }

    public boolean isRunning() {
        return this.listener != null;
    }

    public void addListener(Runnable listener) {
        this.listeners.add(listener);
    }

    /**
     * Keeps the per-sample state: the run of quiet samples in active mode, the last strong sample,
     * and the sensitivity that sets both the hibernate wake-up level and the sign-flip limit.
     */
    public class SensorListener implements SensorEventListener {
        private int count;
        private Sample last;
        private float sensitivity;

        private class Sample {
            /**
             * Fixed when the sample is made, so a later setSensitivity affects only newer samples;
             * the limit is capped at 15, so sensitivity 10 gives 10 and 30 gives 15.
             */
            private final double limit = Math.min(15.0f, SensorListener.this.sensitivity);
            public final float x;
            public final float y;
            public final float z;
            public final long timestamp;
            public final double magnitude;

            public Sample(SensorEvent event) {
                float[] values = event.values;
                this.x = values[0];
                this.y = values[1];
                this.z = values[2];
                this.timestamp = event.timestamp;
                // Euclidean length of the acceleration vector, compared against threshold, 5.0 and
                // sensitivity.
                this.magnitude = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
            }

            /**
             * Here a is the current value and b the previous one, and only the positive side is
             * compared with limit. With limit 10: current 11 and previous -12 match through 11;
             * current -11 and previous -12 fail the sign test; current -3 and previous 12 match
             * through 12; current -12 and previous 3 do not match.
             */
            private boolean exceedsLimit(float a, float b) {
                if (!hasSignFlip(a, b)) {
                    return false;
                }
                return a > this.limit || b > this.limit;
            }

            /**
             * A null previous sample never counts, and one axis passing exceedsLimit is enough.
             */
            public boolean isSignificantChange(Sample other) {
                if (other == null) {
                    return false;
                }
                return exceedsLimit(this.x, other.x) || exceedsLimit(this.y, other.y) || exceedsLimit(this.z, other.z);
            }

            // True when the two values have opposite signs or one of them is zero
            private boolean hasSignFlip(float a, float b) {
                return a * b <= 0.0f;
            }

            @Override
            public String toString() {
                return String.format("[%s] x: %s, y: %s, z: %s", Long.valueOf(this.timestamp), Float.valueOf(this.x), Float.valueOf(this.y), Float.valueOf(this.z));
            }
        }

        /**
         * Default sensitivity, replaced when updateConfig calls setSensitivity during
         * construction.
         */
        public SensorListener() {
            this.sensitivity = 30.0f;
            this.count = 0;
        }

        /**
         * Mode switching sees every accepted sample, because dispatch runs before the magnitude
         * filter. Samples below threshold neither count nor replace last, so last is always the
         * latest strong sample, and the first strong sample only seeds it.
         */
        private void onSample(SensorEvent event) {
            Sample current = new Sample(event);
            dispatch(current);
            if (current.magnitude < AccelerationMonitor.this.threshold) {
                return;
            }
            if (this.last == null) {
                this.last = new Sample(event);
                return;
            }
            if (current.isSignificantChange(this.last)) {
                new StringBuilder().append("Prev: ").append(this.last.toString());
                new StringBuilder().append("Trigger:").append(current.toString());
                // The counter windows over the sensor's event timestamp, not over wall-clock time.
                AccelerationMonitor.this.recordSample(current.timestamp);
            }
            this.last = current;
        }

        private void dispatch(Sample s) {
            switch (AccelerationMonitor.this.mode) {
                case active:
                    handleActive(s);
                    return;
                case hibernate:
                    handleHibernate(s);
                    return;
                default:
                    throw new IllegalStateException("Unexpected value: " + AccelerationMonitor.this.mode);
            }
        }

        // After more than 100 consecutive quiet samples the sample rate is lowered
        private void handleActive(Sample sample) {
            // A sample above 5.0 resets the quiet run. Otherwise the 101st consecutive sample at
            // or below 5.0 switches to hibernate and restarts the count.
            if (sample.magnitude > 5.0d) {
                this.count = 0;
                return;
            }
            this.count++;
            if (this.count > 100) {
                this.count = 0;
                AccelerationMonitor.this.hibernate();
            }
        }

        private void handleHibernate(Sample sample) {
            // Wakes only on a sample whose magnitude reaches sensitivity, for example 10 or more
            // when the shake sensitivity is 30; the count is reset before resuming.
            if (sample.magnitude < this.sensitivity) {
                return;
            }
            this.count = 0;
            AccelerationMonitor.this.resume();
        }

        /**
         * Accepts only accelerometer events reported at medium or high accuracy; low and
         * unreliable readings are dropped.
         */
        private boolean isValid(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return false;
            }
            return event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isValid(event)) {
                String message = String.format("Ignoring sensor event. Acc: %s   Type: %s", Integer.valueOf(event.accuracy), event.sensor.getStringType());
                return;
            }
            onSample(event);
        }

        public void setSensitivity(float sensitivity) {
            // Values are raised to at least 5.0 but get no upper bound here; Sample caps the
            // derived limit at 15.
            if (sensitivity < 5.0f) {
                sensitivity = 5.0f;
            }
            this.sensitivity = sensitivity;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            String message = String.format("Accuracy changed. Sensor: %s   Acc: %s", sensor.getStringType(), Integer.valueOf(accuracy));
        }
    }

    public enum Mode {
        active,
        hibernate
    }
}
