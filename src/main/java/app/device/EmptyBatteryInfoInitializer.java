/*
 * Supplies the placeholder BatteryInfo for BatteryInfo's lazy EMPTY value, with status, plug type
 * and percentage all -1.
 */
package app.device;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyBatteryInfoInitializer extends Lambda<BatteryInfo> implements Function0<BatteryInfo> {
    public static final EmptyBatteryInfoInitializer INSTANCE = new EmptyBatteryInfoInitializer();

    EmptyBatteryInfoInitializer() {
        super(0);
    }

    @Override
    public final BatteryInfo invoke() {
        return new BatteryInfo(-1, -1, -1.0f);
    }
}
