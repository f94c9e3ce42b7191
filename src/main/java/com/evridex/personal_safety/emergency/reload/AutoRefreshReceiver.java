/*
 * For any broadcast it receives, asks EmergencyProvider to refresh emergency monitoring.
 */
package com.evridex.personal_safety.emergency.reload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evridex.personal_safety.emergency.EmergencyProvider;

public class AutoRefreshReceiver extends BroadcastReceiver {

    private static final String TAG = AutoRefreshReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = "Refreshing monitoring service - ";
        message += intent.getAction();

        EmergencyProvider emergencyProvider = EmergencyProvider.getInstance();
        // The application context is passed on because the receiver's context is only valid during
        // onReceive.
        Context ctx = context.getApplicationContext();
        emergencyProvider.refreshMonitoring(ctx);
    }
}
