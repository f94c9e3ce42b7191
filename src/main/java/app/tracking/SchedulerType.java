/*
 * Scheduler kinds, each with a one-letter code. A static block builds a map from code to constant
 * in declaration order. fromCode looks a code up in that map and falls back to Adaptive after
 * reporting unknown codes, so callers always get a constant back.
 */
package app.tracking;

import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import reporting.ErrorReporter;

public enum SchedulerType {
    Adaptive("A"),
    Alarm("B"),
    Coroutine("C");

    private final String value;
    private static final Map<String, SchedulerType> map;
    public static final Companion Companion;

    public final String getCode() {
        return this.value;
    }

    public static final Map<String, SchedulerType> getValueMap() {
        return map;
    }

    SchedulerType(String value) {
        this.value = value;
    }

    static {
        Companion = new Companion();
        SchedulerType[] values = values();
        // The capacity is derived from the constant count and raised to at least 16; with three
        // constants the result is 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(values.length), 16);
        Map<String, SchedulerType> valueMap = new LinkedHashMap<>(capacity);

        for (SchedulerType type : values) {
            // If two constants shared a code, the later one would replace the earlier one in the
            // map.
            valueMap.put(type.value, type);
        }

        map = valueMap;
    }

    public static SchedulerType fromCode(String value) {
        return Companion.fromCode(value);
    }

    public static final class Companion {
        /**
         * Example: "B" gives Alarm, while "X" or null is reported and gives Adaptive.
         */
        public final SchedulerType fromCode(String value) {
            SchedulerType type = SchedulerType.getValueMap().get(value);
            if (type == null) {
                ErrorReporter.Companion.getInstance().report(new IllegalStateException("Unknown scheduler type [" + value + ']'));
                type = SchedulerType.Adaptive;
            }

            return type;
        }

        private Companion() {
        }
    }
}
