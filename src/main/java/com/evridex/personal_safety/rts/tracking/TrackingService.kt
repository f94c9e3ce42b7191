/*
 * Runs a TrackingController inside an Android Service and publishes its lifecycle through a
 * companion StateFlow and a Play services Task. startSession, allowed only while the state is
 * Idle, moves the state to Connecting and starts the service. onCreate builds the controller,
 * completes the Task that callers wait on and sets Ready. Start commands run on the service's
 * coroutine scope, where a null intent or command 1 resumes the session. onDestroy closes the
 * controller, cancels the scope and resets the companion state to Idle with a fresh Task, so the
 * next session starts from scratch.
 */
package com.evridex.personal_safety.rts.tracking

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import app.device.AuthUtil
import app.device.CoroutineScopes
import app.device.PendingIntentFlags
import app.device.NotificationHelper.createChannel
import app.device.NotificationHelper.createLowImportanceChannel
import app.device.NotificationHelper.buildNotification as getNotificationBuilder
import app.device.NotificationHelper.postNotificationRandomId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.location.LocationException
import result.Failure
import app.tracking.TrackingController
import app.tracking.TrackingHost
import java.util.Random

internal class TrackingService : Service(),
    TrackingHost {

    /**
     * Within this class, Idle is the initial and reset value, Connecting is set by startSession,
     * Ready by onCreate, Active by refresh, Tracking by cancelJobs and Stopped by stop.
     */
    sealed class SessionState {
        object Idle : SessionState()
        object Connecting : SessionState()
        object Ready : SessionState()
        object Active : SessionState()
        data class Tracking(val sessionId: String) : SessionState()
        object Stopped : SessionState()
    }

    /**
     * Set in onCreate; onDestroy and cancelJobs read it, and would throw if reached before that
     * assignment.
     */
    private lateinit var controller: TrackingController
    private val scope: CoroutineScope =
        CoroutineScopes.createScope("Rts.TrackingService", kotlinx.coroutines.Dispatchers.Default)
    /**
     * Becomes true only after startForeground succeeds on API 26 or later, and tells
     * hideForegroundIfNeeded whether notification 1 exists.
     */
    private var foreground = false
    /**
     * Random value from 0 to 9999, fixed for one service instance, used to tell instances apart in
     * log tags.
     */
    private val instanceNumber = Random().nextInt(10000)
    /**
     * getRetryCount() reads instanceNumber, so that property must stay declared above this one.
     * Otherwise this would read it before it is set and log 0.
     */
    private val logTag: String = "Rts.TrackingService-${getRetryCount()}"

    /**
     * The command intent carries "cmd" = 1, which processCommand treats as a resume. The base
     * intent has no extra and starts the service without any command.
     */
    private object ServiceLauncher {

        private fun createBaseIntent(context: Context): Intent {
            return Intent(context, TrackingService::class.java)
        }

        fun createCommandIntent(context: Context): Intent {
            val intent = createBaseIntent(context)
            intent.putExtra("cmd", 1)
            return intent
        }

        fun getBaseIntent(context: Context): Intent {
            return createBaseIntent(context)
        }

        fun getControllerIntent(): Intent {
            return TrackingController.EndSessionReceiver.createEndSessionIntent()
        }

        /**
         * Uses plain startService, so on Android 8 and later the system can refuse this call while
         * the app is in the background.
         */
        fun startServiceFor(intent: Intent, context: Context): ComponentName? {
            return context.startService(intent)
        }
    }


    /**
     * Id 1 is shared by startForeground and showEndingNotification, so this cancel removes
     * whichever of them was shown last.
     */
    private fun hideForegroundIfNeeded() {
        if (!foreground) {
            return
        }
        val mgr = NotificationManagerCompat.from(this)

        mgr.cancel(1)
    }


    private fun buildNotification(): Notification {
        createTrackingChannel(this)
        val builder = getNotificationBuilder(
            this,
            "Rts-tracking-channel",
            "Realtime session active",
            "Location is being shared with your selected contacts",
            "488aff"
        )
        builder.setChannelId("Rts-tracking-channel")
        builder.setOngoing(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        // Tapping "End session" broadcasts the end-session intent from
        // TrackingController.EndSessionReceiver.
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            0,
            ServiceLauncher.getControllerIntent(),
            PendingIntentFlags.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val action = NotificationCompat.Action(null, "End session", pendingIntent)
        builder.addAction(action)
        return builder.build()
    }

    /**
     * An intent without "cmd", such as the base intent from startSession, does nothing here. A
     * null intent resumes the session without checking the result.
     */
    private suspend fun processCommand(intent: Intent?) {
        // The system delivers a null intent when it restarts a sticky service
        if (intent == null) {
            controller.resumeSession()
        } else if (intent.hasExtra("cmd")) {
            // hasExtra returned true, so extras is non-null at this point.
            val cmd = intent.extras!!.getInt("cmd")
            Log.v(logTag, "Received command - $cmd")

            when (cmd) {
                1 -> {
                    val result = controller.resumeSession()

                    if (result is Failure) {
                        // The error carries a cause line only when the failure is a
                        // LocationException; other errors appear without one.
                        showError(
                            "Realtime session was interrupted",
                            "Please start Veyla to reconnect",
                            result.error as? LocationException
                        )
                    }
                }
                else -> {
                    Log.e(logTag, "Unknown command - $cmd")
                }
            }

        }
    }

    override
    fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Below API 26 the service is never promoted and foreground stays false.
     */
    private fun startForegroundSafely() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, buildNotification())
            foreground = true
        }
    }

    /**
     * Posting under id 1 replaces the tracking notification instead of adding a second one.
     */
    private fun showEndingNotification() {
        val builder = getNotificationBuilder(
            this,
            "Rts-tracking-channel",
            "Ending session",
            "",
            "488aff"
        )
        builder.setChannelId("Rts-tracking-channel")
        builder.setOngoing(false)

        val notification = builder.build()
        val mgr = NotificationManagerCompat.from(this)
        mgr.notify(1, notification)
    }

    override fun refresh() {
        startForegroundSafely()
        stateFlow.value = SessionState.Active
    }

    override fun getContext() = this
    override fun onCreate() {
        super.onCreate()

        if (AuthUtil.getCurrentUser() == null) {
            Log.e(logTag, "Shouldn't create tracking service without a sign-in user")
            // onReadySource is the Task returned by startSession, so callers waiting on it receive
            // this exception.
            onReadySource.setException(
                IllegalStateException("Shouldn't create tracking service without a sign-in user")
            )
            stop()
        }
        this.controller = TrackingController(this)
        // trySetResult does not throw when the Task is already complete, as it is after the
        // exception branch above.
        onReadySource.trySetResult(this.controller)
        stateFlow.value = SessionState.Ready
    }

    override fun stop() {
        stateFlow.value = SessionState.Stopped
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }

    override fun start() {
        stop()
    }

    override fun pause() {
        showEndingNotification()
    }

    override fun onDestroy() {
        this.controller.close()
        getScope().cancel("Rts.TrackingService: onDestroy")
        // Resets the shared Task and state, which lets startSession pass its Idle check again.
        resetSession()
        hideForegroundIfNeeded()
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        val hasIntent = intent != null
        Log.v(logTag, "onStartCommand [hasIntent: $hasIntent]")

        // Work runs asynchronously, so onStartCommand returns before the command has been handled.
        getScope().launch {
            processCommand(intent)
        }
        // After the system kills the service it recreates it and calls this again with a null
        // intent, which processCommand turns into a resume.
        return START_STICKY
    }

    override fun getRetryCount(): Int = this.instanceNumber

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // When the app's task is removed while a session is active, command 1 is sent so the
        // service resumes it.
        val hasSession = TrackingController.hasActiveSession()
        if (hasSession) {
            ServiceLauncher.startServiceFor(
                ServiceLauncher.createCommandIntent(this), this
            )
        }
    }

    override fun getScope() = this.scope

    override fun cancelJobs() {
        stateFlow.value = SessionState.Tracking(controller.getSessionId())
    }

    override fun showError(title: String, message: String?, throwable: Throwable?) {
        showErrorNotification(this, title, message, throwable)
    }

    companion object {
        /**
         * A var because resetSession replaces it, so each Task covers a single service lifetime.
         */
        private var onReadySource: TaskCompletionSource<TrackingController> =
            TaskCompletionSource()

        /**
         * Lives in the companion so the state outlives any single service instance and can be
         * observed through state.
         */
        private val stateFlow = MutableStateFlow<SessionState>(SessionState.Idle)
        val state: StateFlow<SessionState> = stateFlow


        fun getControllerTask(): Task<TrackingController> {
            return onReadySource.task
        }

        fun startSession(context: Context): Task<TrackingController> {
            // For example, calling this while the state is Active or Stopped throws, and no
            // service is started.
            if (state.value != SessionState.Idle) {
                throw IllegalStateException("Service is already running")
            }
            stateFlow.value = SessionState.Connecting
            ServiceLauncher.startServiceFor(
                ServiceLauncher.getBaseIntent(context),
                context
            )
            return getControllerTask()
        }

        private fun createTrackingChannel(context: Context) {
            createLowImportanceChannel(
                context.applicationContext,
                "Rts-tracking-channel",
                "RTS Tracking",
                "Notifications related to tracking your active Realtime Session"
            )
        }

        private fun createErrorChannel(context: Context) {
            createChannel(
                context.applicationContext,
                "Rts-tracking-errors-channel",
                "RTS Tracking Errors",
                "Notifications related to active Realtime Session errors",
                NotificationManager.IMPORTANCE_HIGH,
                false, false
            )
        }

        fun showErrorNotification(
            context: Context,
            title: String,
            message: String? = null,
            throwable: Throwable? = null
        ) {
            createErrorChannel(context)
            // With message "Please reconnect" and a throwable whose message is "GPS off", the text
            // becomes "Please reconnect", a blank line, then "Cause: GPS off". A blank or null
            // throwable message leaves only the message.
            val text = if (throwable?.message.isNullOrBlank()) {
                message
            } else {
                "${message}${System.lineSeparator()}${System.lineSeparator()}Cause: ${throwable?.message}"
            }
            val builder = getNotificationBuilder(
                context,
                "Rts-tracking-errors-channel",
                title,
                text,
                "f04141"
            )
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            postNotificationRandomId(context, builder.build())
        }


        private fun resetSession() {
            onReadySource = TaskCompletionSource()
            stateFlow.value = SessionState.Idle
        }

        fun getControllerOrNull(): TrackingController? {
            return try {
                // Task.getResult throws while the Task is incomplete or after it has failed, and
                // both cases end up as null here.
                getControllerTask().result
            } catch (ex: Throwable) {
                Log.w("Rts.TrackingService", "Unable to get controller", ex)
                null
            }
        }
    }
}
