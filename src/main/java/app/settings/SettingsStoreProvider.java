/*
 * Hands out the settings store: the context is only null-checked, and every call returns the same
 * shared preferences-backed store instance.
 */
package app.settings;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsStoreProvider {
    public static final SettingsStoreProvider instance = new SettingsStoreProvider();

    private SettingsStoreProvider() {
    }

    public final SettingsStore getStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedSettingsStore.instance;
    }
}
