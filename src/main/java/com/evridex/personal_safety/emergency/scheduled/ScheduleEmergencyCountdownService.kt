package com.evridex.personal_safety.emergency.scheduled

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evridex.personal_safety.emergency.EmergencyProvider
import events.EventTracker
import events.ScheduledEmergencyEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import reporting.ErrorReporter
import app.settings.AlarmSettings
import app.userdata.UserSettings
import app.device.AuthUtil
import app.device.BroadcastBuilder
import app.device.BroadcastReceiversKt
import app.device.CoroutineScopes
import app.device.NotificationHelper
import app.device.PendingIntentFlags

class ScheduleEmergencyCountdownService : Service() {

    /**
     * Builds the only start intent shown here, carrying the START command under the "_cmd" extra
     * that handleCommand reads.
     */
    private object StartIntentFactory {
        fun createStartIntent(context: Context): Intent {
            val intent = createIntent(context)

            // Command
            intent.putExtra("_cmd", WhatToDoCommands.START)
            return intent
        }

        private fun createIntent(context: Context): Intent {
            return Intent(
                context,
                ScheduleEmergencyCountdownService::class.java
            )
        }
    }

    /**
     * Command
     */
    private object WhatToDoCommands {
        /**
         * handleCommand treats -1 like START, and any value other than these two stops the
         * service.
         */
        const val START = 1
        const val STOP = 2
    }

    companion object {
        private const val CHANNEL_ID = "ScheduledEmergency.StarterService"
        /**
         * The countdown and "Contacting" notifications share this ID, so each new post replaces
         * the previous one and cancelNotification removes whichever is showing.
         */
        private const val NOTIFICATION_ID = 0x4
        /**
         * A fixed request code with FLAG_UPDATE_CURRENT makes every countdown notification reuse
         * one cancel PendingIntent instead of creating a new one each second.
         */
        private const val REQUEST_CODE = 2001

        /**
         * The broadcast action is derived from CHANNEL_ID, so the receiver in onCreate and the
         * PendingIntent in createCancelPendingIntent always agree.
         */
        private const val receiverActionCancelCountdown =
            "com.evridex.personal_safety.${CHANNEL_ID}.cancelCountdown"

        fun createStartIntent(context: Context): Intent {
            return StartIntentFactory.createStartIntent(context)
        }
    }

    /**
     * All work runs on this scope, including commands, alerts and events, so cancelling it in
     * onDestroy stops every coroutine still suspended in a delay.
     */
    private val scope = CoroutineScopes.createScope(
        CHANNEL_ID, Dispatchers.Default
    )

    /**
     * Always assigned in onCreate, to a default if reading the volume fails, so onDestroy can call
     * restore unconditionally.
     */
    private lateinit var volumeHelper: StreamVolume
    private lateinit var settings: AlarmSettings

    /**
     * Stays null if settings fail to load, because onCreate returns before registering the
     * receiver, which is why onDestroy closes it with a safe call.
     */
    private var cancelCountdownReceiver: BroadcastBuilder? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        EventTracker.init(applicationContext)

        volumeHelper = try {
            AlarmVolume(this)
        } catch (e: Exception) {
            Log.e(CHANNEL_ID, "Unable to get current notification volume", e)

            // This is a non-fatal error
            ErrorReporter.instance.recordException(e)
            AlarmVolume.getDefault()
        }

        // A missing user, UserSettings or alarmSettings throws here and stops the service, which
        // leaves settings uninitialized for startCountdown to detect.
        settings = try {
            loadUserSettings()
        } catch (e: Exception) {
            Log.e(CHANNEL_ID, "Invalid state", e)
            ErrorReporter.instance.recordException(e)

            // Fatal, cancel this operation
            stopService()
            return
        }

        // Setup receivers
        cancelCountdownReceiver =
            BroadcastReceiversKt.createReceiverForAction(this, receiverActionCancelCountdown) {
                // Cancelling stops the service, and onDestroy then cancels the scope, so a
                // countdown still in its loop never reaches sendEmergency.
                ScheduledEmergencyEvents.onCountdownCancelled(this)
                stopService()
            }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            handleCommand(intent)
        }

        // With START_STICKY the system may restart the service with a null intent, which
        // handleCommand ignores.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Things we registered from onCreate
        VibrationHelper.cancel()
        AlarmPlayer.INSTANCE.stop()
        // Undoes raiseToMax from applySettings, even if the countdown had already restored it.
        volumeHelper.restore(this)

        cancelCountdownReceiver?.close()

        scope.cancel("ScheduledEmergency.StarterService: onDestroy")

        super.onDestroy()

        // Removes the notification even when the service is destroyed without going through
        // stopService.
        cancelNotification()
    }

    private suspend fun handleCommand(intent: Intent?) {
        // A null intent, as on a sticky restart, does nothing and leaves the service running.
        intent ?: return

        if (!intent.hasExtra("_cmd")) {
            stopService()
            return
        }

        val extras = intent.extras

        // Get command
        val cmd = extras!!.getInt("_cmd")

        when (cmd) {
            -1, WhatToDoCommands.START -> startCountdown()

            WhatToDoCommands.STOP -> stopService()

            else -> {
                Log.e(CHANNEL_ID, "Unknown command [$cmd]")
                stopService() // Fatal error, kill this service
            }
        }
    }

    private suspend fun startCountdown() {
        // Settings that failed to load in onCreate have already stopped the service
        if (!::settings.isInitialized) return

        scope.launch {
            ScheduledEmergencyEvents.onCountdownStarted(this@ScheduleEmergencyCountdownService)
        }

        // The countdown length comes straight from the user's alarm settings.
        val secondsRemaining = settings.countdownTimerInSec

        performCountdown(secondsRemaining)

        // End counting
        sendEmergency()

        // Keeps the "Contacting" notification visible for about one second before stopService
        // cancels it.
        delay(1000)

        stopService()
    }

    private suspend fun performCountdown(secondsRemaining: Int) {
        var secondsRemaining = secondsRemaining

        // Start alarm countdown
        applySettings()

        // Shows secondsRemaining down to 0 inclusive, so N seconds gives N+1 notifications and
        // about N+1 seconds. For 3, it shows 3, 2, 1 and 0 and waits 4 s. A value of 0 or less
        // shows once and waits 1 s.
        do {
            // Update the countdown notification once per second
            showCountdown(secondsRemaining)

            delay(1000)

            secondsRemaining--
        } while (secondsRemaining >= 0)

        // Runs concurrently with sendEmergency, so the alarm may still be stopping while help is
        // being sent.
        scope.launch {
            stopSoundAndVibrate()
        }
    }

    /**
     * Called from the receiver, from command handling and from the end of startCountdown, and
     * stopSelf then triggers onDestroy for the remaining cleanup.
     */
    private fun stopService() {
        cancelNotification()

        // Stop service & kill myself
        stopForeground(true)
        stopSelf()
    }

    /**
     * Requires a signed-in user whose settings include alarmSettings, and throws
     * IllegalStateException otherwise.
     */
    private fun loadUserSettings(): AlarmSettings {
        // Must have a sign in user
        if (AuthUtil.getCurrentUser() == null) {
            Log.e(CHANNEL_ID, "Shouldn't create service without a sign-in user")
            throw IllegalStateException("No logged in user")
        }

        val userSettings = UserSettings.forCurrentUser(this) ?: run {
            Log.e(
                CHANNEL_ID,
                "Unable to get UserSettings [${AuthUtil.getCurrentUserId()}]"
            )

            throw IllegalStateException("Unable to get UserSettings")
        }

        if (userSettings.emergencySettings.alarmSettings == null) {
            Log.e(
                CHANNEL_ID,
                "Unable to get UserSettings [${AuthUtil.getCurrentUserId()}]"
            )

            throw IllegalStateException("No scheduled timer")
        }

        // The null check above makes this non-null assertion hold.
        return userSettings.emergencySettings.alarmSettings!!
    }

    private fun applySettings() {
        // The alarm sound (with the volume raised) and the vibration start concurrently, and the
        // countdown loop does not wait for them.
        scope.launch {
            // The volume is raised only when sound is enabled, while onDestroy restores it in
            // every case.
            if (settings.playSound) {
                // Start the sound alert now
                volumeHelper.raiseToMax(this@ScheduleEmergencyCountdownService)

                AlarmPlayer.INSTANCE.play(this@ScheduleEmergencyCountdownService)
            }
        }

        scope.launch {
            if (settings.vibrate) {
                VibrationHelper.vibrate(this@ScheduleEmergencyCountdownService)
            }
        }
    }

    private suspend fun sendEmergency(): Job {
        // supervisorScope returns only after all three children finish, and one child's failure
        // does not cancel the others. The value returned is the Job of the sendHelp launch,
        // already completed.
        return supervisorScope {
            // Change notification to "Contacting"
            launch {
                postContactingNotification()
            }

            launch {
                ScheduledEmergencyEvents.onEmergencySent(this@ScheduleEmergencyCountdownService)
            }

            launch {
                EmergencyProvider.instance.sendHelp(
                    applicationContext,
                    EmergencyProvider.TriggerMethod.Scheduled
                )
            }
        }
    }

    private fun showCountdown(secondsLeft: Int) {
        val notification = buildCountdownNotification(secondsLeft)

        postCountdownNotification(notification)
    }

    private fun postContactingNotification() {
        val notification = buildContactingNotification()

        postCountdownNotification(notification)
    }

    private fun stopSoundAndVibrate() {
        scope.launch {
            VibrationHelper.cancel()
        }

        scope.launch {
            AlarmPlayer.INSTANCE.stop()
        }

        // Restore volume
        scope.launch {
            volumeHelper.restore(this@ScheduleEmergencyCountdownService)
        }
    }

    /**
     * Posting with the shared ID replaces whatever countdown or contacting notification is
     * currently showing.
     */
    private fun postCountdownNotification(notification: Notification) {
        val manager = NotificationManagerCompat.from(this)

        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        val manager = NotificationManagerCompat.from(this)

        manager.cancel(NOTIFICATION_ID) // By ID
    }

    /**
     * Runs before every notification is built, so the channel exists before the first notify.
     * Re-creating an existing channel with the same ID does not reset its user-changed importance.
     */
    private fun createNotificationChannel() {
        NotificationHelper.createChannelWithOptions(
            this,
            CHANNEL_ID,
            "Scheduled emergencies",
            "Countdown for scheduled emergencies",
            NotificationManagerCompat.IMPORTANCE_MAX,
            true,
            false,
            true
        )
    }

    /**
     * The notification itself is silent, with no sound and a zero-length vibration pattern.
     * Audible and haptic alerts come only from AlarmPlayer and VibrationHelper started in
     * applySettings.
     */
    private fun buildCountdownNotification(secondsLeft: Int): Notification {
        createNotificationChannel()

        // Create the notification
        val builder = NotificationHelper.buildNotification(
            this,
            CHANNEL_ID,
            "Are you OK?",
            "Emergency alert will be sent in $secondsLeft seconds.",
            "488aff"
        )
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setSound(null)
            .setVibrate(longArrayOf(0))
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // Create action (cancel the countdown)
        val actionIntent = createCancelPendingIntent()

        builder.addAction(
            NotificationCompat.Action(
                null,
                "I'm OK",
                actionIntent
            )
        )

        return builder.build()
    }

    /**
     * Has no cancel action, since by the time it is posted the countdown has ended and sendHelp
     * has been launched.
     */
    private fun buildContactingNotification(): Notification {
        createNotificationChannel()

        // Create the notification
        val notification = NotificationHelper.buildNotification(
            this,
            CHANNEL_ID,
            "Contacting your emergency contacts",
            "",
            "488aff"
        )
            .build()

        return notification
    }

    private fun createCancelPendingIntent(): PendingIntent {
        // Using implicit intent
        val intent = Intent(receiverActionCancelCountdown)

        // The immutable flag comes from a helper, combined with FLAG_UPDATE_CURRENT so the
        // existing PendingIntent for REQUEST_CODE is updated in place.
        val flags = PendingIntentFlags.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT

        // Build a pending intent for this broadcast
        return PendingIntent.getBroadcast(applicationContext, REQUEST_CODE, intent, flags)
    }

}
