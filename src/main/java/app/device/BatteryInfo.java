/*
 * Holds one battery snapshot of charge status, plug type and charge percentage, with value
 * equality over those three. The Intent constructor reads the status, plugged, level and scale
 * extras of a battery status broadcast and passes them to the primary constructor. The primary
 * constructor also prepares lazily computed charging and plug flags. A shared placeholder with
 * every field at -1 is built on first request through Companion.getEmptyInfo.
 */
package app.device;

import android.content.Intent;
import android.os.BatteryManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BatteryInfo {
    public static final Companion Companion = new Companion(null);
    /**
     * Built once, on first access, by EmptyBatteryInfoInitializer, so every caller of getEmptyInfo
     * gets the same instance.
     */
    private static final Lazy<BatteryInfo> EMPTY = LazyKt.lazy(EmptyBatteryInfoInitializer.INSTANCE);
    private final float batteryPercent;
    private final int chargeMethod;
    private final Lazy isAcPlugged;
    private final Lazy isCharging;
    private final Lazy isUsbPlugged;
    private final int status;

    public BatteryInfo(int status, int chargeMethod, float batteryPercent) {
        this.status = status;
        this.chargeMethod = chargeMethod;
        this.batteryPercent = batteryPercent;
        class IsChargingCheck extends Lambda<Boolean> implements Function0<Boolean> {
            IsChargingCheck() {
                super(0);
            }

            @Override
            public final Boolean invoke() {
                // A full battery also counts as charging.
                return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        }
        isCharging = LazyKt.lazy(new IsChargingCheck());
        class IsUsbPluggedCheck extends Lambda<Boolean> implements Function0<Boolean> {
            IsUsbPluggedCheck() {
                super(0);
            }

            @Override
            public final Boolean invoke() {
                return chargeMethod == BatteryManager.BATTERY_PLUGGED_USB;
            }
        }
        isUsbPlugged = LazyKt.lazy(new IsUsbPluggedCheck());
        class IsAcPluggedCheck extends Lambda<Boolean> implements Function0<Boolean> {
            IsAcPluggedCheck() {
                super(0);
            }

            @Override
            public final Boolean invoke() {
                return chargeMethod == BatteryManager.BATTERY_PLUGGED_AC;
            }
        }
        isAcPlugged = LazyKt.lazy(new IsAcPluggedCheck());
    }

    public BatteryInfo(Intent intent) {
        // The percentage is level times 100 divided by scale, in float. For example, level 45 of
        // scale 50 gives 90.0. Missing extras default to -1.
        this(requireStatus(intent).getIntExtra("status", -1), intent.getIntExtra("plugged", -1), ((float) (intent.getIntExtra("level", -1) * 100)) / intent.getIntExtra("scale", -1));
    }

    /**
     * Throws when intent is null, before any extra is read.
     */
    private static Intent requireStatus(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "batteryStatus");
        return intent;
    }

    public static final Lazy getEMPTY() {
        return EMPTY;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final BatteryInfo getEmptyInfo() {
            return (BatteryInfo) BatteryInfo.getEMPTY().getValue();
        }
    }

    public final float getBatteryPercent() {
        return this.batteryPercent;
    }

    public final int getChargeMethod() {
        return this.chargeMethod;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Compares only status, plug type and percentage; the lazy flags derive from these, so they
     * need no comparison. Float.compare treats NaN as equal to NaN and separates 0.0 from -0.0.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BatteryInfo)) {
            return false;
        }
        BatteryInfo that = (BatteryInfo) other;
        if (status != that.status) {
            return false;
        }
        if (chargeMethod != that.chargeMethod) {
            return false;
        }
        return Float.compare(batteryPercent, that.batteryPercent) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with multiplier 31. The float is hashed by its bit
        // pattern, so the hash agrees with Float.compare equality.
        return (((status * 31) + chargeMethod) * 31) + Float.floatToIntBits(batteryPercent);
    }

    @Override
    public String toString() {
        return "BatteryInfo(status=" + status + ", chargeMethod=" + chargeMethod + ", batteryPercent=" + batteryPercent + ')';
    }
}
