/*
 * Adapts a battery-low broadcast into a callback. When invoked with the broadcast intent, it
 * ignores that intent, reads the current battery state through BatteryMonitor.getBatteryStatus and
 * passes the resulting BatteryInfo to onLow.
 */
package app.device;

import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BatteryLowListener extends Lambda<Unit> implements Function1<Intent, Unit> {
    final Context context;
    final Function1<BatteryInfo, Unit> onLow;

    public final void onReceive(Intent intent) {
        BatteryInfo batteryInfo = BatteryMonitor.INSTANCE.getBatteryStatus(context);
        onLow.invoke(batteryInfo);
    }

    BatteryLowListener(Context context, Function1<? super BatteryInfo, Unit> onLow) {

        // Arity 1 matches the single Intent argument that invoke takes.
        super(1);
        this.context = context;
        this.onLow = (Function1<BatteryInfo, Unit>) onLow;
    }

    @Override
    public Unit invoke(Intent intent) {
        onReceive(intent);
        return Unit.INSTANCE;
    }
}
