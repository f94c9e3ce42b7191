/*
 * Picks PendingIntent mutability flags once, at class load. Each flag takes its value on API
 * levels that define it (23 for immutable, 31 for mutable) and 0 below, so callers can OR it in
 * unconditionally.
 */
package app.device;

import android.app.PendingIntent;
import android.os.Build;

public final class PendingIntentFlags {
    private static final int immutableFlag;
    private static final int mutableFlag;

    public static final int getImmutableFlag() {
        return immutableFlag;
    }

    public static final int getMutableFlag() {
        return mutableFlag;
    }

    public static final PendingIntentFlags INSTANCE = new PendingIntentFlags();

    private PendingIntentFlags() {
    }

    static {
        immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
