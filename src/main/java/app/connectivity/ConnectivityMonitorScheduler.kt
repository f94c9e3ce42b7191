/*
 * Schedules ConnectivityMonitorWorker through WorkManager in two ways: a one-time run, under its
 * own unique name, that waits for a connected network, and a unique periodic run every
 * CONN_MONITOR_INTERVAL_IN_MINS minutes that starts only when a user is logged in. The one-time
 * run marks its input with a true flag under hasRequireNetworkConstraintKey. refreshStatus builds
 * a SessionConnectionStatus and refreshes it from the given read policy before handing it back.
 */
package app.connectivity

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.device.AuthUtil
import com.evridex.personal_safety.rts.live.ConnectivityMonitorWorker
import com.evridex.personal_safety.rts.live.SessionConnectionStatus
import java.util.concurrent.TimeUnit
import rtdbhelpers.ReadPolicy

object ConnectivityMonitorScheduler {

    private const val CONN_MONITOR_WORKER_NAME = "RTS.ConnectivityMonitorWorker"

    private const val CONN_MONITOR_WORKER_NAME_ON_CLIENT_OFFLINE = "RTS.ConnectivityMonitorWorker.OnClientOffline"

    fun enqueueOnClientOffline(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val input = Data.Builder()
            .putBoolean(hasRequireNetworkConstraintKey, true)
            .build()
        val workRequest = OneTimeWorkRequestBuilder<ConnectivityMonitorWorker>()
            .setInputData(input)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // REPLACE cancels any pending offline run and enqueues this one, so repeated calls leave
        // only one such request.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                CONN_MONITOR_WORKER_NAME_ON_CLIENT_OFFLINE,
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )
    }

    suspend fun refreshStatus(
        context: Context,
        sessionId: String,
        trustedSource: ReadPolicy,
    ): SessionConnectionStatus {
        val connectionStatus = SessionConnectionStatus(context, sessionId)
        connectionStatus.refresh(context, trustedSource)
        return connectionStatus
    }

    fun schedulePeriodicMonitor(context: Context) {
        if (AuthUtil.getCurrentUser() == null) {
            Log.w("ConnectivityMonitorService", "Not starting monitor. No logged in user")
            return
        }
        // The initial delay equals the interval, so with 30 minutes the first run comes about 30
        // minutes after scheduling rather than at once.
        val workRequest = PeriodicWorkRequestBuilder<ConnectivityMonitorWorker>(
            repeatInterval = CONN_MONITOR_INTERVAL_IN_MINS,
            repeatIntervalTimeUnit = TimeUnit.MINUTES,
        )
            .setInitialDelay(CONN_MONITOR_INTERVAL_IN_MINS, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already scheduled periodic run untouched, so calling this again does not
        // restart its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            CONN_MONITOR_WORKER_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest,
        )
    }

    fun cancelPeriodicMonitor(context: Context) {
        // Only the periodic work is cancelled; a queued offline one-time run stays queued.
        WorkManager.getInstance(context).cancelUniqueWork(CONN_MONITOR_WORKER_NAME)
    }
}
