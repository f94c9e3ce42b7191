/*
 * Keeps power-button and shake detectors running while a signed-in user has at least one emergency
 * contact and one enabled trigger, and sends an emergency alert when either fires.
 * sendStartCommand puts a StartCmd number in the "startCmd" extra, and onStartCommand parses it
 * and routes to startDetection, stopDetection or reloadSettings. Those paths ask isRequired, then
 * applySettings starts, reconfigures or stops the two detector fields. The foreground notification
 * with id 2 names the detectors that are running. The running flag is guarded by lock, and the
 * static instance serves isRunning and lets onCreate release an older instance. Sign-out, seen by
 * the auth listener, stops detection.
 */
package com.evridex.personal_safety.emergency;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.settings.AppSettings;

import app.monitor.AccelerationMonitor;
import app.monitor.PowerButtonMonitor;

import app.device.AuthUtil;
import app.device.BackgroundServiceUtil;
import app.device.NotificationHelper;
import app.device.PendingIntentFlags;

import reporting.ErrorReporter;

import com.evridex.personal_safety.emergency.EmergencyProvider.HelpResult;

import app.userdata.Contact;
import app.userdata.UserSettings;

import com.evridex.core.util.DeepLinkUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MonitoringService extends Service implements FirebaseAuth.AuthStateListener {

    /**
     * onCreate appends a random number from 0 to 9999 to this tag, e.g.
     * "EmergencyMonitoringService-4821", so log lines from overlapping service objects can be told
     * apart.
     */
    private String logTag = "EmergencyMonitoringService";

    private Context context;

    /**
     * Each detector field is null until its start succeeds and is nulled again after stop(), so
     * isPowerButtonActive and isShakeActive test both null and isRunning().
     */
    private PowerButtonMonitor powerButtonDetector;
    private AccelerationMonitor shakeDetector;

    /**
     * Set only by startForegroundNotification, which returns early below Android O, so on older
     * versions updateNotification never reposts.
     */
    private boolean foreground = false;
    /**
     * Set at the start of startDetection and cleared by stopDetection or releaseResources;
     * startDetection and stopDetection change it under lock, so only one start or one teardown
     * goes ahead at a time.
     */
    private boolean running = false;

    private final Object lock = new Object();

    /**
     * Latest created service object, replaced in onCreate and cleared in onDestroy; isRunning
     * reads it.
     */
    private static MonitoringService instance = null;

    private void reloadSettings() {
        // Settings are re-read on every refresh. If the service is no longer required (no user, no
        // contacts or no enabled detector), it stops itself instead of applying them. Detection
        // that is not running is started instead, as a start command does.
        if (!running) {
            startDetection();
            return;
        }
        RequirementResult result = isRequired(context);
        if (!result.required) {
            stopDetection();
            return;
        }
        // Settings are applied before the notification is rebuilt, so its text names the detectors
        // that are running after this refresh.
        applySettings(result.settings);
        updateNotification();
    }

    /**
     * An enabled shake setting reconfigures a running detector or starts a new one and subscribes
     * onShake; a disabled one stops and nulls a running detector. A detector object that exists
     * but reports not running counts as inactive and is replaced by a new start.
     */
    private void updateShakeDetector(AppSettings settings) {

        // if shake wasn't required
        if (!isShakeEnabled(settings)) {
            // if shake detector is currently active
            if (isShakeActive()) {
                // since it is not required anymore, stop shake detector
                shakeDetector.stop();
                shakeDetector = null;
            }
            return;
        }

        // if shake detector is still active
        if (isShakeActive()) {
            // we update it with the new config
            shakeDetector.updateConfig(settings.getShakeSettings());
        }
        else {
            try {
                // we don't have an active shake detector, and shake is required, so we start one with new config
                shakeDetector = AccelerationMonitor.start(context, settings.getShakeSettings());
                shakeDetector.addListener(this::onShake);
            } catch (IllegalStateException e) {
                Log.e(logTag, "Unable to start Shake Detector", e);
                ErrorReporter.getInstance().report(e);
            }
        }
    }



    private void showToast(final String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Invoked from the detector listeners; it waits for EmergencyProvider.sendHelpBlocking and
     * turns the result into a toast, e.g. a failed result with message "no network" shows "ERROR:
     * no network".
     */
    private void sendEmergency(EmergencyProvider.TriggerMethod trigger) {
        String message;

        EmergencyProvider emergencyProvider = EmergencyProvider.getInstance();
        HelpResult result = emergencyProvider.sendHelpBlocking(this.context, trigger);

        if (!result.isSuccess())
            message = String.format("ERROR: %s", result.getMessage());
        else
            message = "Emergency alerts successfully sent";

        try {
            // Toasts need a looper thread, so the message is posted to the main looper instead of
            // being shown on the calling thread.
            new Handler(Looper.getMainLooper()).post(() -> showToast(message));
        }
        catch (Exception e) {
            Log.e("EmergencyMonitoringService", "sendHelp(): Unable to show successful toast", e);
        }
    }

    /**
     * From Android O on, the service is promoted to foreground with notification id 2, the same id
     * that updateNotification reposts and cancelNotification removes; below O it returns without
     * setting foreground.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final int NOTIFICATION_ID = 2;
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private void applySettings(AppSettings settings) {
        // do not apply settings if it is null
        if (settings == null) {
            Log.e("EmergencyMonitoringService", String.format("Unable to get EmergencySettings for user (%s). Disposing all active detectors", AuthUtil.getCurrentUserId()));
            // Null settings tear down both detectors and post a separate error notification, so no
            // detector keeps running on stale settings.
            stopDetectors();
            showSettingsError();
            return;
        }

        applyPowerButtonSettings(settings);
        updateShakeDetector(settings);
    }

    private void updateNotification() {
        if (!foreground) {
            return;
        }
        // Posting under id 2 again replaces the ongoing foreground notification in place rather
        // than adding a second one.
        final int NOTIFICATION_ID = 2;
        Notification n = buildNotification();
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n);
    }

    private void showSettingsError() {
        final String TITLE = "Unable to load setting";
        final String DETAILS = "There were problems loading your settings. Please restart Baxta app and try log in again.";
        final String COLOR = "f04141";

        // The error uses id 3, apart from the id-2 monitoring notification, and createChannel runs
        // first so the channel exists before posting.
        createChannel();
        Notification notification = NotificationHelper.createNotification(this.context, "EmergencyService", TITLE, DETAILS, COLOR);
        NotificationHelper.attachDefaultContentIntent(context, notification);
        NotificationHelper.postNotification(context, notification, 3);
    }

    /**
     * Reflects the detectors actually running, not what settings enable, in a fixed order joined
     * by " or ": both running gives "Activate emergency alert via Power Button or Device Shake",
     * and shake alone gives "Activate emergency alert via Device Shake".
     */
    private String buildNotificationText() {
        List<String> activeDetectors = new ArrayList<>();

        if (isPowerButtonActive()) {
            activeDetectors.add("Power Button");
        }

        if (isShakeActive()) {
            activeDetectors.add("Device Shake");
        }

        if (activeDetectors.isEmpty()) {
            return "There are no active detectors. You can enable an emergency alert trigger via in-app Settings";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Activate emergency alert via");
        for (int i = 0; i < activeDetectors.size(); i++) {
            if (i == 0) {
                builder.append(" ").append(activeDetectors.get(i));
            }
            else {
                builder.append(" or ").append(activeDetectors.get(i));
            }
        }

        return builder.toString();
    }

    /**
     * Builds the monitoring notification on the "EmergencyService" channel with an "Edit triggers"
     * action that opens the in-app settings deep link; tapping it does not auto-cancel it.
     */
    private Notification buildNotification() {
        Context ctx = context;
        createChannel();
        String notificationContent = buildNotificationText();
        final String TITLE = "Monitoring emergency triggers";
        final String COLOR = "488aff";
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(ctx, "EmergencyService", TITLE, notificationContent, COLOR);
        builder.setGroup("EmergencyService");
        builder.setAutoCancel(false);

        Intent intent = DeepLinkUtil.createDeepLinkIntent(ctx, "https://safety.example/L/settings");

        final int REQUEST_CODE = 1328569359;
        // The fixed request code with FLAG_UPDATE_CURRENT makes every rebuild reuse and update one
        // PendingIntent instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, REQUEST_CODE, intent, PendingIntentFlags.getImmutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action(null, "Edit triggers", pendingIntent);
        builder.addAction(action);

        return builder.build();
    }

    /**
     * The numbers travel in the "startCmd" intent extra: sendStartCommand writes getNumVal and
     * parseStartCmd reads it back through fromValue.
     */
    public enum StartCmd {
        start(1),
        stop(2),
        refresh(3);

        public int getNumVal() {
            return numVal;
        }

        private final int numVal;

        StartCmd(int numVal) {
            this.numVal = numVal;
        }

        public static StartCmd fromValue(int numVal) {
            switch (numVal) {
                case 1:
                    return start;
                case 2:
                    return stop;
                case 3:
                    return refresh;
                default:
                    // Any number other than 1, 2 or 3 throws here, and the exception propagates
                    // out of onStartCommand through parseStartCmd.
                    throw new ArrayIndexOutOfBoundsException("Invalid StartCmd - " + numVal);
            }
        }
    }

    private void handleStartCmd(StartCmd startCmd) {
        switch (startCmd) {
            case refresh:
                reloadSettings();
                break;

            case start:
                startDetection();
                break;

            case stop:
                stopDetection();
                break;

            default:
                throw new IllegalStateException("Not supported - " + startCmd);
        }
    }

    /**
     * Claims running under lock so concurrent starts go ahead only once, then checks the user and
     * requirements outside the lock. Each failed check calls stopDetection, which sees running
     * true and stops the detectors and the service. Foreground promotion comes last, so the
     * notification lists the detectors applySettings just started.
     */
    private void startDetection() {
        synchronized (lock) {
            // if it is already running
            if (running) {
                Log.w(logTag, "Service is already running");
                return;
            }

            running = true;
        }

        FirebaseUser currentUser = AuthUtil.getCurrentUser();

        if (currentUser == null) {
            // since no user is logged in, we will stop service
            stopDetection();
            return;
        }

        RequirementResult result = isRequired(context);
        if (!result.required) {
            stopDetection();
            return;
        }

        applySettings(result.settings);

        startForegroundNotification();
    }

    /**
     * Called from onDestroy and by a newer instance in onCreate; it also unregisters the auth
     * listener and cancels notification id 2, and drops the context last because
     * cancelNotification still needs it.
     */
    private void releaseResources() {
        running = false;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.removeAuthStateListener(this);
        stopDetectors();
        cancelNotification();
        context = null;
    }

    private void stopDetectors() {
        if (powerButtonDetector != null) {
            powerButtonDetector.stop();
            powerButtonDetector = null;
        }

        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
    }

    private void cancelNotification() {
        NotificationManagerCompat.from(context).cancel(2);
    }

    /**
     * Only the first call after a start tears down: it stops the detectors, removes the foreground
     * notification and asks the system to destroy the service. Later calls just log and ask for the
     * destroy.
     */
    private void stopDetection() {
        synchronized (lock) {
            if (!running) {
                Log.w(logTag, "Service is not running. Start service before calling stop");
                stopSelf();
                return;
            }
            running = false;
        }

        stopDetectors();
        // stopForeground(true) removes the id-2 notification along with foreground status;
        // onDestroy later finishes cleanup through releaseResources.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Only sign-out is acted on; a sign-in does not start detection here, which takes a start or
     * refresh command or a new onCreate.
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

        FirebaseUser user = firebaseAuth.getCurrentUser();

        // if the user has been logged out
        if (user == null) {
            Log.i(logTag, "Stopping service because the user has logged out");
            stopDetection();
        }
    }

    // when service is created
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        logTag = String.format("%s-%s", logTag, new Random().nextInt(10000));

        FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.addAuthStateListener(this);

        // Error reports are tagged with the user id when someone is signed in; otherwise the
        // reporter is initialized with the context.
        String userId = AuthUtil.getCurrentUserId();
        if (userId != null) {
            ErrorReporter.getInstance().setUserId(userId);
        }
        else {
            // there is no user
            ErrorReporter.getInstance().init(context);
        }

        // A previous service object still registered has its listener, detectors and notification
        // released, and the situation is reported before this one becomes the instance.
        if (instance != null) {
            instance.releaseResources();
            ErrorReporter.getInstance().report(new IllegalStateException("An instance already exists"));
        }
        instance = this;

        // Detection starts at once for a signed-in user, so a start command arriving after
        // creation finds running true and only logs.
        if (AuthUtil.getCurrentUser() != null) {
            instance.startDetection();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
        instance = null;
    }

    /**
     * This method is invoked after calling startService(...)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if the service is auto started by the OS crash, or so
        if (intent == null) {
            startDetection();
            // START_STICKY on every path asks the system to recreate the service after it is
            // killed, which delivers the null intent handled above.
            return START_STICKY;
        }

        StartCmd cmd = parseStartCmd(intent);

        if (cmd == null) {
            // there is no start command, but it's fine to start
            Log.e(logTag, "StartCmd is missing");
            // A missing command is treated as start, and flags and startId are attached to the
            // error report.
            startDetection();

            ErrorReporter.getInstance().setExtra("arg_flags", flags);
            ErrorReporter.getInstance().setExtra("arg_startId", startId);
            Throwable throwable = new Throwable("Emergency Monitor Service started without a StartCmd");
            ErrorReporter.getInstance().report(throwable);

            return START_STICKY;
        }

        handleStartCmd(cmd);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Pairs the decision with the emergency settings it was based on; evaluateRequirement returns
     * the settings even when required is false.
     */
    public static class RequirementResult {

        /**
         * Both factories set required to false; notRequired() also carries no settings.
         */
        public static RequirementResult notRequired() {
            return notRequiredWith(null);
        }

        public static RequirementResult notRequiredWith(AppSettings settings) {
            return new RequirementResult(false, settings);
        }

        public final boolean required;

        public final AppSettings settings;

        public RequirementResult(boolean required, AppSettings settings) {
            this.required = required;
            this.settings = settings;
        }
    }

    // checks if there is any reason to continue running this service
    // checks
    // 1. logged in user
    // 2. emergency contacts
    // 3. any detectors enabled
    public static RequirementResult isRequired(Context context) {
        FirebaseUser currentUser = AuthUtil.getCurrentUser();

        if (currentUser == null) {
            return RequirementResult.notRequired();
        }

        UserSettings userSettings = UserSettings.forCurrentUser(context);

        // A missing settings record counts as not required, so callers stop the service rather
        // than run detectors without data.
        if (userSettings == null) {
            Log.w("EmergencyMonitoringService", "isRequired(): Unable to get UserSettings for - " + AuthUtil.getCurrentUserId());
            ErrorReporter.getInstance().report(new IllegalStateException("Unable to get UserSettings"));
            return RequirementResult.notRequired();
        }

        return evaluateRequirement(userSettings);
    }

    public static RequirementResult evaluateRequirement(UserSettings userSettings) {
        FirebaseUser currentUser = AuthUtil.getCurrentUser();

        if (currentUser == null) {
            return RequirementResult.notRequired();
        }

        AppSettings emergencySettings = userSettings.getEmergencySettings();

        List<Contact> emergencyContacts = EmergencyProvider.getEmergencyContacts(userSettings);

        boolean powerDetectEnabled = isPowerButtonEnabled(emergencySettings);
        boolean shakeDetectEnabled = isShakeEnabled(emergencySettings);

        boolean hasContacts = !emergencyContacts.isEmpty();

        // Example: two contacts, power button off and shake on gives true, while zero contacts
        // gives false whatever is enabled; null emergency settings or null sub-sections count as
        // disabled.
        boolean required = hasContacts && (powerDetectEnabled || shakeDetectEnabled);

        return new RequirementResult(required, emergencySettings);
    }

    // starts the monitoring service with the given command
    public static void sendStartCommand(Context context, MonitoringService.StartCmd command) {
        // Every command, stop included, is delivered by starting the service, so a stop sent while
        // no service exists creates one, and onCreate may start detection before the stop command
        // tears it down.
        Intent intent = new Intent(context, MonitoringService.class);
        intent.putExtra("startCmd", command.getNumVal());
        BackgroundServiceUtil.startServiceSafely(context, intent, "Emergency Monitoring Service");
    }

    private static StartCmd parseStartCmd(Intent intent) {

        final String START_COMMAND_KEY = "startCmd";

        int cmdNum = intent.getIntExtra(START_COMMAND_KEY, -1);

        if (cmdNum == -1) {
            return null;
        }

        return StartCmd.fromValue(cmdNum);
    }

    // whether the current service instance is monitoring
    public static boolean isRunning() {

        // Returns false when no service object exists; otherwise running is read under that
        // object's lock.
        MonitoringService current = instance;
        if (current == null) {
            return false;
        }

        synchronized (current.lock) {
            return instance.running;
        }
    }

    private static boolean isPowerButtonEnabled(AppSettings settings) {
        if (settings == null) {
            return false;
        }

        if (settings.getPowerButtonSettings() == null) {
            return false;
        }

        return settings.getPowerButtonSettings().getEnabled();
    }

    private static boolean isShakeEnabled(AppSettings settings) {
        if (settings == null) {
            return false;
        }

        if (settings.getShakeSettings() == null) {
            return false;
        }

        return settings.getShakeSettings().getEnabled();
    }

    private static final String CHANNEL_ID = "EmergencyService";

    private void createChannel() {
        String NAME = "Emergency Service";
        String DESCRIPTION = "Monitors the emergency triggers";

        NotificationHelper.createLowImportanceChannel(context, CHANNEL_ID, NAME, DESCRIPTION);
    }

    private boolean isPowerButtonActive() {
        return powerButtonDetector != null && powerButtonDetector.isRunning();
    }

    private boolean isShakeActive() {
        return shakeDetector != null && shakeDetector.isRunning();
    }

    /*


    ------------------------------------ Pressing Power button --------------------------------------

     */

    private void applyPowerButtonSettings(AppSettings settings) {
        // Mirrors updateShakeDetector(), but here any exception from start is caught, not only
        // IllegalStateException.
        if (isPowerButtonEnabled(settings)) {
            if (isPowerButtonActive()) {
                powerButtonDetector.configure(settings.getPowerButtonSettings());
            }
            else {
                try {
                    powerButtonDetector = PowerButtonMonitor.start(context, settings.getPowerButtonSettings());
                    powerButtonDetector.addListener(this::onPowerButtonPressed);
                } catch (Exception e) {
                    Log.e(logTag, "Unable to start Power Button Detector", e);
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
        else {
            if (isPowerButtonActive()) {
                powerButtonDetector.stop();
                powerButtonDetector = null;
            }
        }
    }

    /**
     * Each listener passes its own trigger method, so the alert carries which trigger fired.
     */
    private void onPowerButtonPressed() {
        sendEmergency(EmergencyProvider.TriggerMethod.PowerButton);
    }

    /*

    ---------------------------------------- Shaking Device --------------------------------------------------

     */

    private void onShake() {
        sendEmergency(EmergencyProvider.TriggerMethod.Shake);
    }
}
