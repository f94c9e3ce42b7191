/*
 * Keeps Firebase Remote Config current with a WorkManager job that fetches and activates it once a
 * network connection exists. scheduleReload enqueues one unique one-time request, doWork runs
 * reloadNow, and any exception thrown there becomes a logged, reported failure result.
 */
package com.evridex.personal_safety.pushhandler.admin

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import reporting.ErrorReporter

/**
 * Reloads the remote config as soon as possible, once a network connection is available.
 */
class ReloadWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            reloadNow()

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "FAILED to reload config", e)
            ErrorReporter.getInstance().recordException(IllegalStateException("FAILED to reload config", e))

            Result.failure()
        }
    }

    /**
     * Fetches and activates the remote config.
     */
    private suspend fun reloadNow() = withContext(Dispatchers.IO) {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // A minimum fetch interval of zero stops cached values from satisfying the fetch; activate
        // must follow for the fetched values to take effect.
        firebaseRemoteConfig
            .fetch(0)
            .await()

        firebaseRemoteConfig
            .activate()
            .await()

        Log.d(TAG, "Reload complete")
    }

    companion object {
        private const val TAG = "Push.ReloadRemoteConfig.Worker"

        fun scheduleReload(context: Context, delay: Long) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The delay is in milliseconds, so 5000 waits at least five seconds, and the network
            // constraint can hold it longer.
            val request = OneTimeWorkRequestBuilder<ReloadWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            // With KEEP, a call made while a reload with this name is still pending or running is
            // dropped, so the first request's delay stands.
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request)
        }
    }
}
