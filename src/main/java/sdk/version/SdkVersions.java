/*
 * Answers Android API-level checks against the running device's SDK_INT; isAllowed returns true
 * unconditionally.
 */
package sdk.version;

import android.os.Build;

public final class SdkVersions {
    public static final SdkVersions INSTANCE = new SdkVersions();

    private SdkVersions() {}

    public final boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public final boolean isApi29OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public final boolean isAllowed() {
        return true;
    }
}
