/*
 * Sends and receives an in-app emergency broadcast that carries the trigger method as a string
 * extra. send builds the intent with buildIntent and broadcasts it from the application context.
 * subscribe and registerReceiver register a receiver for the same action, and its ReceiverAdapter
 * turns each incoming intent back into a Payload through fromIntent. Both sides share the action
 * string and the extra key, so changing either one breaks delivery or decoding.
 */
package emergency.broadcast;

import android.content.Context;
import android.content.Intent;

import app.device.BroadcastBuilder;
import app.device.BroadcastReceiversKt;
import app.device.IntentExtrasKt;

import com.evridex.personal_safety.emergency.EmergencyProvider;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class EmergencyBroadcasts {
    public static final EmergencyBroadcasts INSTANCE = new EmergencyBroadcasts();

    private EmergencyBroadcasts() {}

    private static final String ACTION_EMERGENCY = "com.evridex.personal_safety.app_broadcasts.OnEmergency";
    private static final String EXTRA_TRIGGER_ACTION = "triggerAction";

    /**
     * Value wrapper whose equality and hash depend only on the trigger, so two payloads with the
     * same trigger compare equal.
     */
    public static final class Payload {
        private final EmergencyProvider.TriggerMethod trigger;

        public Payload(EmergencyProvider.TriggerMethod trigger) {
            Intrinsics.checkNotNullParameter(trigger, "trigger");
            this.trigger = trigger;
        }

        public final EmergencyProvider.TriggerMethod getTrigger() { return trigger; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Payload)) return false;
            Payload that = (Payload) other;
            return trigger == that.trigger;
        }

        @Override
        public int hashCode() {
            return trigger.hashCode();
        }

        @Override
        public String toString() {
            return "Payload(trigger=" + trigger + ")";
        }
    }

    public static void send(Context context, EmergencyProvider.TriggerMethod triggerMethod) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(triggerMethod, "triggerMethod");
        Intent intent = INSTANCE.buildIntent(context, triggerMethod);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public interface Receiver { void onReceive(Payload payload); }

    public static BroadcastBuilder subscribe(Context context, final Receiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        // Adapts the Java Receiver to the Function1 that registerReceiver expects; returning Unit
        // satisfies that signature.
        return INSTANCE.registerReceiver(context, payload -> { receiver.onReceive(payload); return Unit.INSTANCE; });
    }

    private Intent buildIntent(Context context, EmergencyProvider.TriggerMethod trigger) {
        Intent intent = new Intent(ACTION_EMERGENCY);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        // The trigger travels as its string value rather than as the enum, and fromIntent parses
        // it back.
        intent.putExtra(EXTRA_TRIGGER_ACTION, trigger.getValue());
        return intent;
    }

    public static Payload fromIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Falls back to UNKNOWN's value when the extra is absent; the null check that follows
        // throws if the lookup still returns null.
        String raw = IntentExtrasKt.getStringExtra(intent, EXTRA_TRIGGER_ACTION, EmergencyProvider.TriggerMethod.UNKNOWN.getValue());
        Intrinsics.checkNotNull(raw);
        EmergencyProvider.TriggerMethod trigger = EmergencyProvider.TriggerMethod.Companion.fromValue(raw);
        return new Payload(trigger);
    }

    public final BroadcastBuilder registerReceiver(Context context, final Function1<? super Payload, Unit> onReceiveAction) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onReceiveAction, "onReceiveAction");
        // Every delivered intent is decoded by ReceiverAdapter before onReceiveAction runs.
        return BroadcastReceiversKt.createReceiverForAction(
                context,
                ACTION_EMERGENCY,
                new ReceiverAdapter(onReceiveAction)
        );
    }
}
