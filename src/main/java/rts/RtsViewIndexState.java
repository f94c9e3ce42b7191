/*
 * Names the states of a view index, each paired with a short stored string. A static map, filled
 * once from values() when the class loads, turns stored strings back into states through
 * Companion.fromValue. For an unrecognised string, fromValue reports and logs it and falls back to
 * Unknown rather than throwing.
 */
package rts;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

import reporting.ErrorReporter;

public enum RtsViewIndexState {
    /**
     * Unknown carries its own string too, so that string resolves to Unknown through fromValue
     * without being reported.
     */
    Unknown("~~~unknown~~~"),
    Active("a"),
    Stale("s"),
    Finished("f");

    public final static Companion Companion = new Companion();

    private final static String TAG = "RtsViewIndexState";

    final private String value;

    // Lookup from stored value to state
    private final static Map<String, RtsViewIndexState> map;

    static {
        RtsViewIndexState[] states = values();
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(states.length), 16);
        Map<String, RtsViewIndexState> byValue = new LinkedHashMap<>(capacity);
        for (RtsViewIndexState state : states) {
            byValue.put(state.value, state);
        }
        map = byValue;
    }

    RtsViewIndexState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public final static class Companion {
        private Companion() {}

        @NotNull
        public final RtsViewIndexState fromValue(@NotNull String value) {
            // The lookup is exact and case-sensitive, so "A" or " a" misses and goes to the
            // reporting branch.
            RtsViewIndexState r = RtsViewIndexState.map.get(value);
            if (r == null) {
                final IllegalStateException e = new IllegalStateException("Not a RtsViewIndexState - [" + value + "]");
                ErrorReporter.Companion.getInstance().report(e);
                Log.e(TAG, "Unknown value", e);
                return RtsViewIndexState.Unknown;
            } else {
                return r;
            }
        }
    }
}
