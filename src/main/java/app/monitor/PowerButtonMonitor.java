/*
 * Treats screen on and off broadcasts as power button presses and notifies registered Runnables
 * when enough arrive close together. A ScreenReceiver registered through the context forwards each
 * such broadcast to a Counter ticked with the current time. The counter's window and threshold
 * come from PowerButtonSettings. When the count is reached, the counter calls onThresholdReached,
 * which runs every listener on a new thread. Instances come only from start(), and stop()
 * unregisters the receiver and drops the context.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.settings.PowerButtonSettings;

import java.util.ArrayList;
import java.util.List;

import reporting.ErrorReporter;

public class PowerButtonMonitor {
    private static final String TAG;
    /**
     * Shared with counter, so values written by configure apply from the next press.
     */
    public Counter.CounterSettings settings;
    private Context context;
    private final Counter counter;
    private final List<Runnable> listeners;
    /**
     * Non-null from construction until stop(), which is what isRunning tests.
     */
    private ScreenReceiver screenReceiver;

    static {
        TAG = "c";
    }

    private PowerButtonMonitor(Context context, PowerButtonSettings settings) {
        Counter.CounterSettings counterSettings = new Counter.DefaultCounterSettings();
        this.settings = counterSettings;
        this.listeners = new ArrayList();
        this.counter = new Counter(counterSettings, TAG, "PowerButtonCounter", new Runnable() {
            @Override
            public final void run() {
                PowerButtonMonitor.this.onThresholdReached();
            }
        });
        this.screenReceiver = new ScreenReceiver();
        this.context = context;
        // getClearCountDuration is the window in seconds and getCountToActivate the number of
        // presses; for example, 3 and 5 mean five screen switches within 3 seconds.
        counterSettings.setWindow(settings.getClearCountDuration());
        counterSettings.setThreshold(settings.getCountToActivate());
    }

    private void notifyListeners() {
        for (Runnable runnable : this.listeners) {
            runnable.run();
        }
    }

    /**
     * Both actions are registered, so turning the screen off and then on again counts as two
     * presses.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        this.context.registerReceiver(this.screenReceiver, intentFilter);
    }

    /**
     * The receiver is registered at once, so presses count from this call on.
     */
    public static PowerButtonMonitor start(Context context, PowerButtonSettings settings) {
        PowerButtonMonitor powerButtonMonitor = new PowerButtonMonitor(context, settings);
        powerButtonMonitor.registerReceiver();
        return powerButtonMonitor;
    }

    /**
     * Only the receiver and the context are released; the listeners stay in their list.
     */
    public void stop() {
        if (!isRunning()) {
            Log.w(TAG, "stop: Already stopped. Call start() to create another instance");
            return;
        }
        this.context.unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
        this.context = null;
    }

    public void configure(PowerButtonSettings settings) {
        this.settings.setWindow(settings.getClearCountDuration());
        this.settings.setThreshold(settings.getCountToActivate());
    }

    private void onButtonPress() {
        // Timestamps come from System.currentTimeMillis through tick.
        this.counter.tick();
    }

    private void onThresholdReached() {
        // The counter calls this inside its lock on the receiver's thread; the new thread keeps
        // the listeners off both.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                PowerButtonMonitor.this.notifyListeners();
            }
        }).start();
    }

    public boolean isRunning() {
        return this.screenReceiver != null;
    }

    public void addListener(Runnable listener) {
        this.listeners.add(listener);
    }

    public class ScreenReceiver extends BroadcastReceiver {
        private boolean isScreenAction(Intent intent) {
            return intent.getAction().equals("android.intent.action.SCREEN_OFF") || intent.getAction().equals("android.intent.action.SCREEN_ON");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isScreenAction(intent)) {
                handleScreenEvent();
                return;
            }
            String message = "ScreenReceiver: Unexpected action - " + intent.getAction();
            Log.w(PowerButtonMonitor.TAG, message);
            ErrorReporter.getInstance().report(new IllegalStateException(message));
        }

        // Each screen on/off switch is counted as a power button press
        private void handleScreenEvent() {
            PowerButtonMonitor.this.onButtonPress();
        }
    }
}
