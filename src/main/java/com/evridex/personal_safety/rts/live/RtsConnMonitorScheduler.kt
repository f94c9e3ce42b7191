/*
 * Decides whether the connectivity monitor should keep running for the signed-in user's live
 * sessions, and runs that decision as background work. scheduleRefresh enqueues a single named
 * one-time RefreshWorker, replacing any pending one. The worker calls refresh, which loads the
 * user's view indexes and starts the periodic monitor when any session is unfinished, or cancels
 * it otherwise. A failure in the lookup or refresh is reported and turned into a retry of the
 * worker.
 */
package com.evridex.personal_safety.rts.live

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
import app.device.AuthUtil
import com.evridex.personal_safety.rts.SessionDataProvider
import app.connectivity.ConnectivityMonitorScheduler
import reporting.ErrorReporter
import rts.RtsViewIndexState
import rts.UserRtsViewIndexes
import java.util.concurrent.TimeUnit

object RtsConnMonitorScheduler {
    private const val TAG = "Rts.ConnMonitorScheduler"
    private const val SCHEDULE_NAME = "$TAG.RefreshWorker"

    /**
     * A lookup failure is reported and then rethrown, so the refresh is retried.
     */
    private suspend fun getRtsViewIndexes(userId: String): UserRtsViewIndexes? {
        // getOrThrow rethrows the original failure, not the wrapping exception, after that failure
        // has been logged and reported.
        return runCatching {
            SessionDataProvider.getLiveSessionIdsForUser(userId = userId)
        }.onFailure {
            IllegalStateException("Unable to get view indexes", it).let { ex ->
                Log.e(TAG, ex.message, ex.cause)
                ErrorReporter.getInstance().report(ex)
            }
        }.getOrThrow()
    }

    /**
     * With indexes {a: Finished, b: any other state}, the filter keeps b, so the result is true;
     * if every value is Finished, the result is false.
     */
    private suspend fun hasUnfinishedSessions(userId: String): Boolean {
        val indexes = getRtsViewIndexes(
            userId = userId,
        )?.indexes ?: return false
        // Any session not Finished keeps the periodic monitor running. Missing indexes give
        // false, which cancels the monitor.
        return indexes.filterValues { it != RtsViewIndexState.Finished }.isNotEmpty()
    }

    fun scheduleRefresh(context: Context, delayMillis: Long = 0L) {
        val workConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // REPLACE means a new call cancels a pending refresh and restarts its delay, so only the
        // latest request runs. The worker waits for a connected network and, on retry, backs off
        // exponentially from one minute.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SCHEDULE_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RefreshWorker>()
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(workConstraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    1,
                    TimeUnit.MINUTES
                )
                .build()
        )
    }

    suspend fun refresh(context: Context) {
        // A missing user id throws here; inside RefreshWorker that exception is caught and turned
        // into a retry.
        val userId = AuthUtil.getCurrentUserId()
            ?: error("No logged in user")
        val hasUnfinished = hasUnfinishedSessions(userId = userId)
        if (hasUnfinished) {
            ConnectivityMonitorScheduler.schedulePeriodicMonitor(
                context = context
            )
        } else {
            ConnectivityMonitorScheduler.cancelPeriodicMonitor(
                context = context
            )
        }
    }

    internal class RefreshWorker(
        context: Context,
        workerParams: WorkerParameters
    ): CoroutineWorker(
        context,
        workerParams
    ){

        override suspend fun doWork(): Result {
            // Without a signed-in user there is nothing to monitor
            if(AuthUtil.getCurrentUser()==null){
                ConnectivityMonitorScheduler.cancelPeriodicMonitor(applicationContext)
                return Result.success()
            }
            runCatching {
                refresh(applicationContext)
            }.onFailure {
                IllegalStateException("Failed to refresh rts connectivity monitor", it).let { ex ->
                    ErrorReporter.getInstance().report(ex)
                }
                // Retried under the request's backoff; the monitor is left as it was until a
                // refresh succeeds.
                return Result.retry()
            }

            // Success covers both outcomes of refresh, whether the monitor was started or
            // cancelled.
            return Result.success()
        }

        companion object

    }


}
