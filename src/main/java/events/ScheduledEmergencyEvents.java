/*
 * Each public step passes its event name and an AlarmSettings setter to record. record logs the
 * event first, then stamps the current time through that setter and saves the user settings. The
 * event is logged even with no current user, no emergency settings or no timer, and then nothing
 * is stored.
 */
package events;

import android.content.Context;
import android.os.Bundle;

import analytics.AnalyticsHelper;
import app.settings.AlarmSettings;
import app.settings.AppSettings;
import app.userdata.UserSettings;

import java.util.function.BiConsumer;

/**
 * The steps of a scheduled emergency: each is logged to analytics and its time is stored in the
 * check-in timer of the current user's settings (countdownAt, okAt, emergencyAt).
 */
public final class ScheduledEmergencyEvents {
    private ScheduledEmergencyEvents() {
    }

    public static void onCountdownStarted(Context context) {
        record(context, "scheduledEmergency_countdownStarted", AlarmSettings::setCountdownAt);
    }

    public static void onCountdownCancelled(Context context) {
        record(context, "scheduledEmergency_countdownCancelled", AlarmSettings::setOkAt);
    }

    public static void onEmergencySent(Context context) {
        record(context, "scheduledEmergency_emergencySent", AlarmSettings::setEmergencyAt);
    }

    /**
     * Synchronized on the class, so two steps running at once cannot interleave their stamp and
     * save of the same settings.
     */
    private static synchronized void record(Context context, String event, BiConsumer<AlarmSettings, Long> stamp) {
        AnalyticsHelper.getInstance(context).logEvent(event, new Bundle());
        Context appContext = context.getApplicationContext();
        UserSettings userSettings = UserSettings.forCurrentUser(appContext);
        AppSettings settings = userSettings == null ? null : userSettings.getEmergencySettings();
        AlarmSettings timer = settings == null ? null : settings.getAlarmSettings();
        // timer can only be non-null when userSettings is, so the save below cannot hit a null.
        if (timer != null) {
            stamp.accept(timer, System.currentTimeMillis());
            userSettings.save(appContext);
        }
    }
}
