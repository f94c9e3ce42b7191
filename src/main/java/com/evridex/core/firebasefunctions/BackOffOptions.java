/*
 * Pairs a WorkManager backoff policy with a delay, defaulting to exponential backoff and a
 * 30-second delay. validate checks only the delay, through TimeAndUnit.validate, so a delay of
 * zero or less throws IllegalStateException. equals and hashCode both use both fields.
 */
package com.evridex.core.firebasefunctions;

import androidx.work.BackoffPolicy;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BackOffOptions {
    private BackoffPolicy policy;
    private TimeAndUnit delay;

    public BackOffOptions(BackoffPolicy policy, TimeAndUnit delay) {
        Intrinsics.checkNotNullParameter(policy, "policy");
        Intrinsics.checkNotNullParameter(delay, "delay");
        this.policy = policy;
        this.delay = delay;
    }

    /**
     * Bit 1 of defaultsMask replaces policy with EXPONENTIAL, and bit 2 replaces delay with 30
     * seconds. The no-argument constructor passes mask 3, so both are replaced and its null
     * arguments are never used.
     */
    public BackOffOptions(BackoffPolicy policy, TimeAndUnit delay, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        this((defaultsMask & 1) != 0 ? BackoffPolicy.EXPONENTIAL : policy,
                (defaultsMask & 2) != 0 ? new TimeAndUnit(30L, TimeUnit.SECONDS) : delay);
    }

    public BackOffOptions() {
        this(null, null, 3, null);
    }

    public final void validate() {
        this.delay.validate();
    }

    public final BackoffPolicy getPolicy() {
        return this.policy;
    }

    public final TimeAndUnit getDelay() {
        return this.delay;
    }

    public final BackoffPolicy component1() {
        return this.policy;
    }

    public final TimeAndUnit component2() {
        return this.delay;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BackOffOptions)) {
            return false;
        } else {
            BackOffOptions that = (BackOffOptions) other;
            if (this.policy != that.policy) {
                return false;
            } else {
                return Intrinsics.areEqual(this.delay, that.delay);
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the two fields with multiplier 31, the same fields that equals compares.
        return this.policy.hashCode() * 31 + this.delay.hashCode();
    }

    @Override
    public String toString() {
        return "BackOffOptions(policy=" + this.policy + ", delay=" + this.delay + ")";
    }
}
