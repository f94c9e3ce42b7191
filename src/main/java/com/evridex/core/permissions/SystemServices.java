package com.evridex.core.permissions;

import android.app.NotificationManager;
import android.content.Context;

/** Typed getters for the system services the settings providers read. */
final class SystemServices {
    private SystemServices() {
    }

    static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
