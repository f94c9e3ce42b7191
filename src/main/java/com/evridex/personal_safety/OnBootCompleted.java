/*
 * Broadcast receiver that answers the device boot broadcast by logging it and asking ExpiryChecker
 * to enforce expiry with the application context. Any other action is not handled. This includes a
 * null intent, whose action counts as null. Such an action is wrapped in an IllegalStateException
 * and recorded through ErrorReporter, never thrown.
 */
package com.evridex.personal_safety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.expiry.ExpiryChecker;

import reporting.ErrorReporter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OnBootCompleted extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        // areEqual accepts null, so a missing intent or action simply fails the comparison and
        // takes the error branch. For example, an intent with action "X" records "Action is not
        // supported [X]".
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED")) {
            ErrorReporter.Companion reporterCompanion = ErrorReporter.Companion;
            IllegalStateException exception = new IllegalStateException("Action is not supported [" + (intent != null ? intent.getAction() : null) + ']');
            reporterCompanion.getInstance().recordException(exception);
        } else {
            ErrorReporter reporter = ErrorReporter.Companion.getInstance();
            String action = intent.getAction();
            reporter.log("On Boot Completed [" + action + "]");
            ExpiryChecker expiryChecker = ExpiryChecker.instance;
            Context applicationContext = context.getApplicationContext();
            expiryChecker.enforceExpiry(applicationContext);
        }
    }

    /**
     * Holds no state. The marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
