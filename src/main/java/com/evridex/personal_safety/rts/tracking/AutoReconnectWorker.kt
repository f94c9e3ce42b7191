/*
 * Re-attaches to a saved realtime tracking session in the background through TrackingProvider.
 * enqueue schedules one run with exponential backoff starting at 30 seconds. doWork reads the
 * saved session id from TrackingController and succeeds without doing anything if there is none. A
 * LocationException with LOCATION_NA is retried. Any other failure clears the saved session and
 * posts an error through TrackingService, so a later run finds no session and ends at once.
 */
package com.evridex.personal_safety.rts.tracking

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.location.LocationException
import app.tracking.TrackingController
import app.tracking.TrackingProvider
import java.util.concurrent.TimeUnit

internal class AutoReconnectWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // A null id means there is nothing to reconnect, which counts as success so WorkManager
        // does not retry.
        val sessionId = TrackingController.getSavedSessionId() ?: return Result.success()

        try {
            Log.v("Rts.AutoReconnectWorker", "Reconnecting to session [$sessionId] [attempt: $runAttemptCount]")
            TrackingProvider.reconnectSession(applicationContext, sessionId)
        } catch (ex: Exception) {
            if (ex is LocationException) {
                // runAttemptCount starts at 0, so attempts 0 to 4 may retry and the sixth attempt
                // fails for good.
                if (
                    runAttemptCount < 5 &&
                    ex.code == LocationException.ErrorCode.LOCATION_NA
                ) {
                    Log.w("Rts.AutoReconnectWorker", "Could not get location. Retrying")
                    return Result.retry()
                }
            }

            Log.e("Rts.AutoReconnectWorker", "Reconnect failed", ex)
            // The session is cleared before the notification so no later run tries the same
            // session again.
            TrackingController.clearSavedSession()

            TrackingService.showErrorNotification(
                applicationContext,
                "Unable to reconnect to realtime session",
                "Please start Veyla and manually reconnect"
            )
            return Result.failure()
        }

        return Result.success()
    }

    companion object {

        fun enqueue(
            context: Context
        ) {
            // With exponential backoff, WorkManager waits about 30, 60, 120, 240 and then 480
            // seconds between the retries allowed above.
            val request = OneTimeWorkRequestBuilder<AutoReconnectWorker>()
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                ).build()

            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
