/*
 * Supplies battery data. onBatteryLow builds a receiver for the battery-low action whose callback
 * receives a freshly read BatteryInfo, and getBatteryStatus reads the last battery state without
 * keeping any receiver registered.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BatteryMonitor {
    public static final BatteryMonitor INSTANCE = new BatteryMonitor();

    public final BroadcastBuilder onBatteryLow(Context context, final Function1<? super BatteryInfo, Unit> onLow) {
        return BroadcastReceiversKt.createReceiverForAction(context, Intent.ACTION_BATTERY_LOW, new BatteryLowListener(context, onLow));
    }

    private BatteryMonitor() {
    }

    public final BatteryInfo getBatteryStatus(Context context) {
        // Sticky broadcast: registering a null receiver returns the last battery state
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            return new BatteryInfo(intent);
        }
        // With no sticky intent to read, callers get the empty info value instead of null.
        return BatteryInfo.Companion.getEmptyInfo();
    }
}
