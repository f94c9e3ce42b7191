package alarm;

import android.content.Context;

import app.settings.AlarmSettings;
import app.settings.AppSettings;
import app.userdata.UserSettings;

import org.json.JSONObject;

/**
 * Records the check-in validator's last result (when it ran and whether the alarm was there) in
 * the check-in timer of the current user's settings.
 */
public final class ValidatorLogger {
    public static final ValidatorLogger INSTANCE = new ValidatorLogger();

    private ValidatorLogger() {
    }

    public void logResult(Context appContext, boolean hasAlarm) {
        UserSettings userSettings = UserSettings.forCurrentUser(appContext);
        AppSettings settings = userSettings == null ? null : userSettings.getEmergencySettings();
        AlarmSettings timer = settings == null ? null : settings.getAlarmSettings();
        if (timer == null) {
            return;
        }
        AlarmSettings.CheckInStatus status = new AlarmSettings.CheckInStatus(new JSONObject());
        status.setHasAlarm(hasAlarm);
        status.setLastCheckedAt(System.currentTimeMillis());
        timer.setValidatorResultJson(status.getJson());
        userSettings.save(appContext);
    }
}
