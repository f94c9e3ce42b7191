/*
 * Holds the settings for queuing a function call: how many attempts to make, the backoff between
 * them, and a delay before the first run. The defaults are 5 attempts, the default BackOffOptions
 * (exponential, 30 seconds) and an initial delay of 0 seconds. validate checks that at least one
 * attempt is allowed and then calls the backoff's own check. retryAttempts and initialDelay can
 * change through their setters, so validation reflects the values held at the time it is called.
 */
package com.evridex.core.firebasefunctions;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EnqueueOptions {
    private int retryAttempts;
    private BackOffOptions backOffOptions;
    private TimeAndUnit initialDelay;

    public EnqueueOptions(int retryAttempts, BackOffOptions backOffOptions, TimeAndUnit initialDelay) {
        Intrinsics.checkNotNullParameter(backOffOptions, "backOffOptions");
        Intrinsics.checkNotNullParameter(initialDelay, "initialDelay");
        this.retryAttempts = retryAttempts;
        this.backOffOptions = backOffOptions;
        this.initialDelay = initialDelay;
    }

    public final void validate() {
        // Zero or negative attempts fail with IllegalStateException. For example, new
        // EnqueueOptions(0).validate() throws with a message naming [0].
        if (this.retryAttempts < 1) {
            String message = "'retryAttempts [" + this.retryAttempts + "]' must be greater than equal to 1";
            throw new IllegalStateException(message);
        }

        this.backOffOptions.validate();
    }

    /**
     * Each mask bit picks a default: bit 1 for attempts (5), bit 2 for backoff, bit 4 for the
     * initial delay (0 seconds). Mask 7 fills all three, and mask 6 keeps the caller's attempts
     * and defaults the other two.
     */
    public EnqueueOptions(int retryAttempts, BackOffOptions backOffOptions, TimeAndUnit initialDelay, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        this((defaultsMask & 1) != 0 ? 5 : retryAttempts,
                (defaultsMask & 2) != 0 ? new BackOffOptions(null, null, 3, null) : backOffOptions,
                (defaultsMask & 4) != 0 ? new TimeAndUnit(0L, TimeUnit.SECONDS) : initialDelay);
    }

    public EnqueueOptions() {
        this(0, null, null, 7, null);
    }

    /**
     * The given attempts with the default backoff and initial delay.
     */
    public EnqueueOptions(int retryAttempts) {
        this(retryAttempts, null, null, 6, null);
    }

    public final BackOffOptions getBackOffOptions() {
        return this.backOffOptions;
    }

    public final TimeAndUnit getInitialDelay() {
        return this.initialDelay;
    }

    public final int getRetryAttempts() {
        return this.retryAttempts;
    }

    public final void setInitialDelay(TimeAndUnit initialDelay) {
        Intrinsics.checkNotNullParameter(initialDelay, "<set-?>");
        this.initialDelay = initialDelay;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof EnqueueOptions)) {
            return false;
        } else {
            EnqueueOptions that = (EnqueueOptions) other;
            if (this.retryAttempts != that.retryAttempts) {
                return false;
            } else if (!Intrinsics.areEqual(this.backOffOptions, that.backOffOptions)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.initialDelay, that.initialDelay);
            }
        }
    }

    public final void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    @Override
    public int hashCode() {
        int attemptsHash = this.retryAttempts;
        int backOffHash = this.backOffOptions.hashCode();
        // Folds the three fields with multiplier 31, in the same order that equals compares them.
        return (attemptsHash * 31 + backOffHash) * 31 + this.initialDelay.hashCode();
    }

    @Override
    public String toString() {
        return "EnqueueOptions(retryAttempts=" + this.retryAttempts + ", backOffOptions=" + this.backOffOptions + ", initialDelay=" + this.initialDelay + ")";
    }
}
