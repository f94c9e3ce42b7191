/*
 * Reacts to the app's emergency broadcast by turning the intent into an EmergencyBroadcasts
 * payload and enqueueing RtsOnEmergencyWorker with it; a null or unrelated intent is ignored.
 */
package com.evridex.personal_safety.rts.tracking.event.producer.appEventBroadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import emergency.broadcast.EmergencyBroadcasts;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Listens to the app's emergency broadcast and hands its payload to RtsOnEmergencyWorker.
 */
public final class RtsOnEmergencyReceiver extends BroadcastReceiver {
    public static final RtsOnEmergencyReceiver.ReceiverCompanion Companion = new RtsOnEmergencyReceiver.ReceiverCompanion(null);

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null intent, or a missing or blank action, ends the call without any work.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null || StringsKt.isBlank(action)) {
            return;
        }
        // Only this exact action string is handled; any other action is dropped.
        if (!Intrinsics.areEqual(intent.getAction(),
                "com.evridex.personal_safety.app_broadcasts.OnEmergency")) {
            return;
        }
        EmergencyBroadcasts.Payload payload = EmergencyBroadcasts.fromIntent(intent);
        // The application context is passed on because the receiver's context is only valid while
        // onReceive runs.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext,
                "context.applicationContext");
        RtsOnEmergencyWorker.Companion.enqueue(applicationContext, payload);
    }

    public static final class ReceiverCompanion {
        private ReceiverCompanion() {

        }

        public ReceiverCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
