package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.AlarmManagerCompat;

import app.device.PendingIntentFlags;

import com.evridex.personal_safety.emergency.scheduled.ScheduleEmergencyCountdownService;

/**
 * Keeps the time of the scheduled emergency and its alarm. When the alarm goes off it starts the
 * countdown service, and the one-shot alarm intent is gone, so nothing is scheduled any more.
 */
public final class ExpiryStorage {
    public static final ExpiryStorage INSTANCE = new ExpiryStorage();
    private static final String KEY_EXPIRY = "expiry";
    private static final int REQUEST_CODE = 2002;

    private ExpiryStorage() {
    }

    /** The stored time of the scheduled emergency (epoch ms), or -1 when there is none. */
    public long getExpiry(Context context) {
        return prefs(context).getLong(KEY_EXPIRY, -1L);
    }

    /** Stores the time and arms the alarm for it, replacing any earlier one. */
    public void setExpiry(Context context, long epochMs) {
        prefs(context).edit().putLong(KEY_EXPIRY, epochMs).apply();
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager(context), AlarmManager.RTC_WAKEUP, epochMs,
                alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
    }

    /** Whether the alarm is armed and has not gone off yet. */
    public boolean isScheduled(Context context) {
        return alarmIntent(context, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT) != null;
    }

    public void cancel(Context context) {
        PendingIntent intent = alarmIntent(context, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        if (intent != null) {
            alarmManager(context).cancel(intent);
            intent.cancel();
        }
        prefs(context).edit().remove(KEY_EXPIRY).apply();
    }

    private static PendingIntent alarmIntent(Context context, int flags) {
        return PendingIntent.getService(context.getApplicationContext(), REQUEST_CODE,
                ScheduleEmergencyCountdownService.Companion.createStartIntent(context),
                flags | PendingIntentFlags.getImmutableFlag());
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ExpiryStorage", Context.MODE_PRIVATE);
    }
}
