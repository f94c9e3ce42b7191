/*
 * Lets a provider open and close its settings screen without holding an Activity.
 */
package com.evridex.core.permissions;

import android.content.Intent;

public interface SettingsActivityHandler {
    void startActivity(Intent intent);

    void finishActivity();
}
