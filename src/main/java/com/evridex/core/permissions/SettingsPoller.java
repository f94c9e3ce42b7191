/*
 * Watches a provider's setting after its settings screen opens. The first check runs after 1000 ms
 * and later checks run every 300 ms, up to 200 checks in all (about 61 s: 1000 + 199 × 300 ms).
 * When the setting is on, the poller asks the provider to close the screen and stops. It also
 * stops early if the provider says polling is not needed on this SDK.
 */
package com.evridex.core.permissions;

import android.os.Handler;

public class SettingsPoller implements Runnable {

    private static final String TAG = SettingsPoller.class.getSimpleName();
    private static final int MAX_CHECKS = 200;

    private final Handler handler = new Handler();
    private final SettingsProvider provider;
    private int checkCount = 0;

    public SettingsPoller(SettingsProvider provider) {
        this.provider = provider;
    }

    public void startPolling() {
        this.checkCount = 0;
        handler.postDelayed(this, 1000);
    }

    @Override
    public void run() {
        this.checkCount++;

        if (this.checkCount > MAX_CHECKS) {
            return;
        }

        if (!provider.isRequiredForSdk()) {
            return;
        }

        if (provider.isEnabled()) {
            provider.finishActivity();
            return;
        }

        handler.postDelayed(this, 300);
    }

    public void stopPolling() {
        // Setting the count to the limit makes the next pending run exceed it and return without
        // rescheduling.
        this.checkCount = MAX_CHECKS;
    }


}
