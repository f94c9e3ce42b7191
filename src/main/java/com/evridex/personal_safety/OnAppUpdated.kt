/*
 * Reacts to this app's own package being replaced by scheduling background work that needs a
 * network connection. The receiver checks the broadcast action and enqueues one-time work. When
 * the work runs, it refreshes remote configuration and also checks the signed-in user. If a user
 * is signed in but has no stored settings, the work signs them out and posts a notification that
 * reopens the app.
 */
package com.evridex.personal_safety

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.device.AuthUtil
import app.device.NotificationHelper
import app.device.PendingIntentFlags
import app.push.TopicSubscriber
import app.userdata.UserSettings
import com.evridex.core.appstart.StartAppService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import reporting.ErrorReporter

/**
 * Runs follow-up work once the app package has been replaced: reloads remote configuration
 * and, if needed, signs the user out and asks them to sign in again.
 * */
class OnAppUpdated : BroadcastReceiver() {

    companion object {}

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is reported as an error and dropped, so no work is scheduled for it.
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            ErrorReporter.getInstance().report(
                IllegalStateException("Action is not supported [${intent?.action}]")
            )
            return
        }

        ErrorReporter.getInstance().log("On App Updated [${intent?.action}]")
        enqueueWorker(context)
    }

    /**
     * Each accepted broadcast enqueues its own request, and the work waits until a network is
     * connected.
     */
    private fun enqueueWorker(context: Context) {
        val request = OneTimeWorkRequestBuilder<Worker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * Runs both tasks at once inside doWork; the two tasks share no state.
     */
    class Worker(
        context: Context,
        workerParams: WorkerParameters
    ) : CoroutineWorker(context, workerParams) {

        private suspend fun reloadRemoteConfig() = withContext(Dispatchers.IO) {
            try {
                val configs = FirebaseRemoteConfig.getInstance()
                // A minimum fetch interval of 0 asks for fresh values instead of cached ones;
                // activate then makes the fetched values live.
                configs.fetch(0).await()
                configs.activate().await()
            } catch (ex: Exception) {
                val reporter = ErrorReporter.getInstance()
                reporter.log("FAILED to refresh configurations")
                reporter.report(ex)
            }
        }

        /**
         * Signs out a logged-in user that has no stored user settings and posts a notification
         * asking them to sign in again.
         * */
        private fun checkAuthAndNotify() {
            val userId = AuthUtil.getCurrentUserId()
            if (userId.isNullOrBlank()) return

            val userSettings = UserSettings.forCurrentUser(applicationContext)
            if (userSettings != null) return

            // Unsubscribes with the id read before sign-out, so it still refers to the user being
            // logged out.
            TopicSubscriber.instance.unsubscribeUser(userId)
            FirebaseAuth.getInstance().signOut()

            val msg = "You have been logged out because there were functional updates which are " +
                    "incompatible with your current authenticated token.${System.lineSeparator()}${System.lineSeparator()}" +
                    "Please sign in to use Baxta."

            // Each notification gets a random request code, so FLAG_UPDATE_CURRENT will not reuse
            // the PendingIntent from an earlier notification.
            val rid = SecureRandom().nextInt()

            val startActivityIntent = StartAppService.getStartActivityIntent(applicationContext, false)
            val pendingContent: PendingIntent = PendingIntent.getActivity(
                applicationContext,
                rid,
                startActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.getImmutableFlag()
            )

            val notification = NotificationHelper
                .buildNotification(
                    applicationContext,
                    "PushPluginChannel",
                    "Authentication required",
                    msg,
                    "f04141", // Red
                )
                .setContentIntent(pendingContent)
                .setAutoCancel(true)
                .build()

            NotificationHelper.postNotificationRandomId(
                applicationContext,
                notification
            )
        }

        override suspend fun doWork(): Result {
            // coroutineScope waits for both children before success is returned. An exception
            // thrown by checkAuthAndNotify cancels the sibling and propagates out of doWork.
            coroutineScope {
                launch { reloadRemoteConfig() }
                launch { checkAuthAndNotify() }
            }

            return Result.success()
        }
    }
}
