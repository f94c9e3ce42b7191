/*
 * Counts timestamped events in a sliding time window and runs a callback once enough have
 * gathered. record adds a millisecond timestamp and trims entries older than the window, measured
 * back from the newest. When the remaining count reaches the threshold, it clears the list and
 * runs onThreshold; tick does the same using the current wall-clock time. Window and threshold are
 * read from CounterSettings on every call, so changing the settings object changes later behaviour
 * without rebuilding the counter.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class Counter {
    private final Runnable onThreshold;
    private final List<Long> timestamps;
    private final CounterSettings settings;
    private final String name;

    public Counter(CounterSettings settings, String tag, String name, Runnable onThreshold) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        Intrinsics.checkNotNullParameter(onThreshold, "onThreshold");
        this.settings = settings;
        this.onThreshold = onThreshold;
        this.name = tag + "." + name;
        this.timestamps = new ArrayList();
    }

    // Drops the oldest entries that lie further than the window before the newest one
    private final void pruneOld() {
        // Fewer than two entries cannot span the window.
        if (this.timestamps.size() < 2) {
            return;
        }
        // The window is in seconds and timestamps in milliseconds: window 3 gives 3000. With
        // [1000, 2500, 4200], 3200 > 3000 drops 1000, then 1700 stops the loop.
        int duration = getWindow() * 1000;
        long end = ((Number) CollectionsKt.last(this.timestamps)).longValue();
        long start = ((Number) CollectionsKt.first(this.timestamps)).longValue();
        // The loop stops at the latest when only the newest entry is left, since its difference to
        // itself is 0. Only the head is checked, so trimming relies on entries being added in
        // non-decreasing order.
        while (isExpired(start, end, duration)) {
            CollectionsKt.removeFirst(this.timestamps);
            start = ((Number) CollectionsKt.first(this.timestamps)).longValue();
        }
    }

    public final synchronized void tick() {
        record(System.currentTimeMillis());
    }

    /**
     * Synchronized with tick so callers on different threads share one list, and onThreshold runs
     * while the lock is held. With threshold 6 the sixth timestamp inside the window fires and
     * empties the list, so the next firing needs six new ones; a threshold of 0 or 1 fires on
     * every record.
     */
    public final synchronized void record(long eventTimestamp) {
        this.timestamps.add(Long.valueOf(eventTimestamp));
        pruneOld();
        new StringBuilder().append("Counter - ").append(size());
        if (size() >= getThreshold()) {
            new StringBuilder().append("Counter has reached threshold - ").append(getThreshold());
            clear();
            this.onThreshold.run();
        }
    }

    private final boolean isExpired(long earliest, long newest, int windowMillis) {
        return newest - earliest > windowMillis;
    }

    public final int size() {
        return this.timestamps.size();
    }

    public final int getWindow() {
        return this.settings.getWindow();
    }

    public final int getThreshold() {
        return this.settings.getThreshold();
    }

    public final void clear() {
        this.timestamps.clear();
    }

    public interface CounterSettings {
        int getWindow();

        void setWindow(int window);

        void setThreshold(int threshold);

        int getThreshold();
    }

    public static final class DefaultCounterSettings implements CounterSettings {
        private int window;
        private int threshold;

        @Override
        public int getWindow() {
            return this.window;
        }

        @Override
        public void setWindow(int window) {
            this.window = window;
        }

        @Override
        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public int getThreshold() {
            return this.threshold;
        }
    }
}
