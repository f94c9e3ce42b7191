/*
 * Schedules a unique periodic WorkManager job that checks whether the timer saved in the user's
 * emergency alarm settings still has an alarm scheduled. Each run of Worker.doWork loads the timer
 * and ExpiryStorage's scheduled flag. It then optionally posts a status notification and logs the
 * result, following the developer validator settings. A missing or past timer cancels the job, a
 * timer with an alarm needs nothing, and a timer without an alarm is reported and passed to
 * ExpiryStorage.setExpiry. Each completed run returns success.
 */
package com.evridex.personal_safety.emergency.scheduled;

import alarm.ExpiryStorage;
import alarm.ValidatorLogger;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.work.CoroutineWorker;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import app.settings.AlarmSettings;
import com.evridex.core.firebasefunctions.TimeAndUnit;

import app.device.AuthUtil;
import app.device.NotificationHelper;

import app.settings.ValidatorSettings;

import app.settings.DevUtilities;

import reporting.ErrorReporter;

import app.userdata.UserSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;

import org.json.JSONException;

public final class CheckInTimerValidator {
    public static final CheckInTimerValidator INSTANCE;

    /**
     * Bit 2 of mask replaces period with one hour and bit 4 replaces initialDelay with one hour;
     * e.g. mask 6 enqueues hourly with a one-hour first delay, while mask 0 keeps both given
     * values.
     */
    public static void enqueuePeriodicDefault(CheckInTimerValidator validator, Context appContext, TimeAndUnit period, TimeAndUnit initialDelay, int mask, Object marker) {
        if ((mask & 2) != 0) {
            period = new TimeAndUnit(1L, TimeUnit.HOURS);
        }

        if ((mask & 4) != 0) {
            initialDelay = new TimeAndUnit(1L, TimeUnit.HOURS);
        }

        validator.enqueuePeriodic(appContext, period, initialDelay);
    }

    /**
     * REPLACE under the fixed unique name cancels any existing schedule and starts over with the
     * new period and delay, so at most one validator job exists; WorkManager raises periods below
     * its 15-minute minimum.
     */
    public final void enqueuePeriodic(Context appContext, TimeAndUnit period, TimeAndUnit initialDelay) {
        Class<Worker> workerClass = Worker.class;
        WorkRequest.Builder request = (new PeriodicWorkRequest.Builder(workerClass, period.getTime(), period.getUnit())).setInitialDelay(initialDelay.getTime(), initialDelay.getUnit());
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork("ScheduleEmergency.CheckInTimerValidator.Worker", ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) request.build());
    }

    public final void cancel(Context appContext) {
        WorkManager.getInstance(appContext).cancelUniqueWork("ScheduleEmergency.CheckInTimerValidator.Worker");
    }

    private CheckInTimerValidator() {
    }

    static {
        INSTANCE = new CheckInTimerValidator();
    }

    /**
     * Snapshot from one check: hasTimer means the saved timer time is still in the future,
     * hasAlarm means ExpiryStorage reports a scheduled alarm, and timer is the loaded settings or
     * null.
     */
    private static final class TimerState {
        private final boolean hasTimer;
        private final boolean hasAlarm;
        private final AlarmSettings timer;

        public final boolean getHasTimer() {
            return this.hasTimer;
        }

        public final boolean getHasAlarm() {
            return this.hasAlarm;
        }

        public final AlarmSettings getTimer() {
            return this.timer;
        }

        public TimerState(boolean hasTimer, boolean hasAlarm, AlarmSettings timer) {
            this.hasTimer = hasTimer;
            this.hasAlarm = hasAlarm;
            this.timer = timer;
        }
    }

    public static final class Worker extends CoroutineWorker {
        @Override
        public Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
            ListenableWorker.Result result;
            // Signed-out runs succeed without cancelling the job, so checks carry on after the
            // next sign-in.
            if (AuthUtil.getCurrentUser() == null) {
                result = ListenableWorker.Result.success();
            } else {
                CheckInTimerValidator.TimerState state = this.loadTimerState();
                ValidatorSettings preferences;
                try {
                    preferences = this.loadPreferences();
                } catch (JSONException e) {
                    // A JSONException from the developer settings escapes doWork unchecked and
                    // fails this run.
                    throw rethrow(e);
                }
                // Notification and logging happen before the decision, so they still report a
                // state that leads to cancelling the job.
                if (preferences.getShowNotification()) {
                    this.showStatusNotification(state);
                }

                if (preferences.getLogValidatorResult()) {
                    ValidatorLogger.INSTANCE.logResult(this.getApplicationContext(), state.getHasAlarm());
                }

                if (!state.getHasTimer()) {
                    // A timer that is absent or already past leaves nothing to watch, so the
                    // periodic job cancels itself until it is enqueued again.
                    CheckInTimerValidator.INSTANCE.cancel(this.getApplicationContext());
                    result = ListenableWorker.Result.success();
                } else if (state.getHasAlarm()) {
                    result = ListenableWorker.Result.success();
                } else {
                    // Example: a timer for 18:00 seen at 12:00 with no scheduled alarm is reported
                    // and then handed to ExpiryStorage.setExpiry with the 18:00 time.
                    IllegalStateException error = new IllegalStateException("Scheduled timer was set, but there was no alarm.");
                    ErrorReporter.Companion.getInstance().report(error);
                    AlarmSettings timer = state.getTimer();
                    // loadTimerState sets hasTimer only for a non-null timer, so this check holds
                    // whenever state comes from there.
                    if (timer == null) {
                        throw new IllegalArgumentException("Timer setting can not be null, when `hasTimer` is true");
                    }

                    ExpiryStorage.INSTANCE.setExpiry(this.getApplicationContext(), timer.getDateTime());
                    result = ListenableWorker.Result.success();
                }
            }

            return result;
        }

        private final TimerState loadTimerState() {
            // a timer that cannot be loaded counts as no timer
            AlarmSettings timer;
            try {
                timer = this.loadAlarmSettings();
            } catch (Throwable e) {
                timer = null;
            }

            // A missing timer maps to -1, never later than now, so hasTimer is false; a timer
            // whose time has passed also counts as no timer.
            boolean hasTimer = (timer != null ? timer.getDateTime() : -1L) > System.currentTimeMillis();
            boolean hasAlarm = ExpiryStorage.INSTANCE.isScheduled(this.getApplicationContext());
            return new TimerState(hasTimer, hasAlarm, timer);
        }

        private final AlarmSettings loadAlarmSettings() {
            UserSettings userSettings = UserSettings.forCurrentUser(this.getApplicationContext());

            if (userSettings == null) {
                throw new IllegalArgumentException("Unable to get user settings");
            }
            // Missing user settings throw here, and loadTimerState turns that into no timer.
            return userSettings.getEmergencySettings().getAlarmSettings();
        }

        private final ValidatorSettings loadPreferences() throws JSONException {
            DevUtilities.Companion devUtilities = DevUtilities.Companion;
            Context context = this.getApplicationContext();
            return devUtilities.load(context).getDevUtilities().getSettings().getValidatorSettings();
        }

        private final String formatTimer(AlarmSettings timer) {
            if (timer == null) {
                return "[N/A]";
            } else {
                // The pattern renders e.g. "Mar 05, 6:30 PM" in the default locale and time zone.
                SimpleDateFormat spf = new SimpleDateFormat("MMM dd, h:mm a");
                Date date = new Date(timer.getDateTime());
                return spf.format(date);
            }
        }

        private final void showStatusNotification(TimerState result) {
            NotificationCompat.Builder builder = NotificationHelper.createPushBuilder(this.getApplicationContext(), "Check-In Timer status",
                                                                       "Has timer: " + result.getHasTimer() + System.lineSeparator() +
                                                                       "Has Alarm: " + result.getHasAlarm() + System.lineSeparator() +
                                                                       "Timer at: " + formatTimer(result.getTimer()));

            // Silent, so the status notice posts without sound or vibration.
            builder.setSilent(true);
            Notification notification = builder.build();
            NotificationHelper.postNotificationRandomId(this.getApplicationContext(), notification);
        }

        public Worker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
