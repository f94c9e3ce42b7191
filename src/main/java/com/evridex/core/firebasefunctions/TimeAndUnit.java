/*
 * Pairs an amount with a TimeUnit to express the delays and timeouts used by the options classes.
 * The constructor accepts any amount, and validate rejects amounts of zero or less with
 * IllegalStateException.
 */
package com.evridex.core.firebasefunctions;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class TimeAndUnit {
    private long time;
    private TimeUnit unit;

    public TimeAndUnit(long time, TimeUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        this.time = time;
        this.unit = unit;
    }

    public final void validate() {
        if (this.time <= 0L) {
            String message = "'time [" + this.time + "]' must be greater than 0";
            throw new IllegalStateException(message);
        }
    }

    public final long getTime() {
        return this.time;
    }

    public final TimeUnit getUnit() {
        return this.unit;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TimeAndUnit)) {
            return false;
        } else {
            TimeAndUnit that = (TimeAndUnit) other;
            // Compares the raw amount and unit, so 60 seconds and 1 minute are not equal.
            if (this.time != that.time) {
                return false;
            } else {
                return this.unit == that.unit;
            }
        }
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit amount into an int before it is combined with the unit.
        return Long.hashCode(this.time) * 31 + this.unit.hashCode();
    }

    @Override
    public String toString() {
        return "TimeAndUnit(time=" + this.time + ", unit=" + this.unit + ")";
    }
}
