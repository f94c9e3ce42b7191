/*
 * Runs as a WorkManager coroutine worker that checks the signed-in user's live sessions. It reads
 * the user's view indexes, purges stored connection status for sessions outside the non-Finished
 * set, then loads each Active session. For those sessions it runs two jobs at once: one marks
 * sessions with no update for a remote-config number of days as Stale, and the other refreshes
 * each session's connection status from cache. Read failures go through handleRtdbError, which
 * depends on requireNetworkConstraint having been set earlier in doWork.
 */
package com.evridex.personal_safety.rts.live

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.connectivity.ConnectivityMonitorScheduler
import app.connectivity.isNetworkOnline
import app.device.AuthUtil
import app.device.isBatteryOptimizationIgnored
import app.device.isDeviceIdle
import app.device.isLightDozeActive
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.LiveSessionView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import network.NetworkErrors
import rtdbhelpers.ReadPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import rts.RtsViewIndexState
import rts.UserRtsViewIndexes
import reporting.ErrorReporter
import java.util.concurrent.TimeUnit

class ConnectivityMonitorWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

  /**
   * Set at the start of each run from the "hasRequireNetworkConstraint" input. An offline error
   * schedules another check only while this is false; when it is true the error is reported with
   * the device status instead.
   */
  private var requireNetworkConstraint: Boolean = false

  companion object {
    private const val TAG = "RTS.ConnectivityMonitorWorker"

    private fun startMonitoring(context: Context) {
      ConnectivityMonitorScheduler.enqueueOnClientOffline(context)
    }
  }

  private object RemoteConfig {

    // Values that only come from the static defaults fall back to hard-coded ones
    fun isEnabled(): Boolean {
      return FirebaseRemoteConfig.getInstance().getValue("rts_connMonitor").run {
        // A static source means neither a fetched value nor an in-app default exists, so the
        // monitor stays on.
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) true else asBoolean()
      }
    }

    fun getStaleDays(): Long {
      return FirebaseRemoteConfig.getInstance().getValue("rts_connMonitor_stale").run {
        // Falls back to 7 days under the same static-source rule.
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) 7 else asLong()
      }
    }
  }

  override suspend fun doWork(): Result {
    if (!RemoteConfig.isEnabled())
      return Result.success()
    val userId = AuthUtil.getCurrentUserId()
    // Do not trigger the retry for logged out user
      ?: return Result.success()

    // Must be read before the first read from the database, because the error path below depends
    // on it.
    requireNetworkConstraint = inputData.getBoolean("hasRequireNetworkConstraint", false)

    Log.v(TAG, "[attempt: $runAttemptCount]")
    Log.v(TAG, "Getting live sessions for - $userId")
    ErrorReporter.reporter().setUserId(userId)

    val indexes = try {
      SessionDataProvider.getLiveSessionIdsForUser(userId)
    } catch (exc: Exception) {
      return handleRtdbError(IllegalStateException("Unable to get view indexes", exc))
    }

    Log.v(TAG, "Indexes [$indexes]")

    // Runs before the null or empty check, so a null result still purges, using an empty set of
    // sessions to check.
    updateIndexes(indexes)

    if (indexes == null || indexes.indexes.isEmpty()) {
      return Result.success()
    }

    val activeViews = try {
      getActiveSessions(indexes)
    } catch (exc: Exception) {
      return handleRtdbError(IllegalStateException("Unable to get active sessions", exc))
    }

    if (activeViews.isEmpty()) {
      return Result.success()
    }
    Log.v(TAG, "Active session ${activeViews.map { "${it.docId}(${it.lastUpdateTime})" }}")
    // Both jobs catch and report their own per-session failures, so the run reports success once
    // they finish.
    coroutineScope {
      awaitAll(
        async { markStaleSessions(activeViews, userId) },
        async { waitForRefresh(activeViews) }
      )
    }
    return Result.success()
  }

  private suspend fun getDeviceStatus(): String {
    val isDeviceIdle = applicationContext.isDeviceIdle
    val isLightDoze = applicationContext.isLightDozeActive()
    val isOptimizationIgnored = applicationContext.isBatteryOptimizationIgnored
    val isOnline = isNetworkOnline(applicationContext, 6000)
    return "[dz=$isDeviceIdle] [ldz=$isLightDoze] [bgp=$isOptimizationIgnored] [io=$isOnline]"
  }

  private suspend fun getLiveSession(sessionId: String): LiveSessionView? {
    return try {
      // A missing view is reported but not thrown. It comes back as null and is dropped by
      // getActiveSessions.
      SessionDataProvider.getLiveSessionView(sessionId, ReadPolicy.DEFAULT).apply {
        if (this == null) {
          val errMsg = "Session view was not found [$sessionId]"
          Log.e(TAG, errMsg)
          ErrorReporter.reporter().report(IllegalStateException(errMsg))
        }
      }
    } catch (exc: Exception) {
      val errMsg = "Unable to get session [$sessionId]"
      Log.e(TAG, errMsg, exc)
      ErrorReporter.reporter().report(IllegalStateException(errMsg, exc))
      return null
    }
  }

  private suspend fun handleRtdbError(e: IllegalStateException): Result {
    if (NetworkErrors.isOffline(e.cause)) {
      // Without the network constraint, a one-time check is enqueued for when the network returns,
      // and this run fails instead of retrying.
      if (!requireNetworkConstraint) {
        Log.i(TAG, "Client is offline. Scheduling one time check when device regains internet connection", e.cause)
        startMonitoring(applicationContext)
        return Result.failure()
      } else {
        Log.e(TAG, "Client is offline, even with Network.Connected constraint", e)
        ErrorReporter.reporter().setTag(getDeviceStatus())
        ErrorReporter.reporter().report(e)
        return Result.failure()
      }
    } else {
      // runAttemptCount starts at 0. Attempts 0, 1 and 2 retry, and attempt 3 reports the error
      // and fails, so there are at most four runs.
      return if (runAttemptCount >= 3) {
        Log.e(TAG, e.message, e.cause)
        ErrorReporter.reporter().report(e)
        Result.failure()
      } else {
        Log.w(TAG, e.message, e.cause)
        Result.retry()
      }
    }
  }

  private fun isStale(view: LiveSessionView) : Boolean {
    // Finished sessions are never treated as stale, however old their last update is.
    if (view.isFinished) {
      return false
    }
    // With the default 7 days and lastUpdateTime T, a view is stale once the current time passes T
    // + 604800000 ms. The setting is re-read for every view.
    return System.currentTimeMillis() > view.lastUpdateTime + TimeUnit.DAYS.toMillis(RemoteConfig.getStaleDays())
  }

  private fun updateIndexes(indexes: UserRtsViewIndexes?) {
    // Keeps the keys of every index whose state is not Finished. A null index object or map yields
    // an empty set.
    val indexesToCheck = indexes?.indexes?.filter { it.value != RtsViewIndexState.Finished }?.keys?.toSet() ?: emptySet()
    SessionConnectionStatus.purgeOldSessions(applicationContext, indexesToCheck)
  }

  private suspend fun refreshConnStatus(view: LiveSessionView, source: ReadPolicy) {
    try {
      val sessionStatus = SessionConnectionStatus(applicationContext,view.docId)
      sessionStatus.refresh(applicationContext, source)
    } catch (e: Exception) {
      val errMsg = "Failed to refresh connection status [sId: ${view.docId}]"
      Log.e(TAG, errMsg, e)
      ErrorReporter.reporter().report(IllegalStateException(errMsg, e))
    }
  }

  private suspend fun getActiveSessions(indexes: UserRtsViewIndexes): List<LiveSessionView> = coroutineScope {
    // Only Active entries are fetched, all in parallel. Views that are missing or fail to load are
    // dropped, so the list can be shorter than the Active count.
    indexes.indexes.filter { it.value == RtsViewIndexState.Active}.map { async { getLiveSession(it.key) } }.awaitAll().filterNotNull()
  }

  private suspend fun markStale(view: LiveSessionView, userId: String) {
    updateIndexState(view, userId, RtsViewIndexState.Stale)
  }

  /**
   * userId comes from doWork and becomes the parent path segment under the index ref.
   */
  private suspend fun markStaleSessions(list: List<LiveSessionView>, userId: String) {
    coroutineScope {
      val staleViews = list.filter { isStale(it) }
      // Returns before logging when no session is stale.
      if (staleViews.isEmpty()) return@coroutineScope
      Log.v(TAG, "Marking stale sessions ${staleViews.map { it.docId }}")
      staleViews.map { async { markStale(it, userId) } }.awaitAll()
    }
  }

  private suspend fun updateIndexState(view: LiveSessionView, userId: String, state: RtsViewIndexState) {
    withContext(Dispatchers.IO) {
      // This check sits outside the try, so an unsupported state throws to the caller instead of
      // being reported. markStale only passes Stale.
      require(state == RtsViewIndexState.Stale) { "Only 'Stale' is supported" }
      try {
        // Writes the state's value at indexAllowedVcRef/userId/docId. A failed write is reported
        // but does not fail the run.
        SessionDataProvider.RtdbHelper.indexAllowedVcRef
          .child(userId)
          .child(view.docId)
          .setValue(state.value)
          .await()
      } catch (exc: Exception) {
        val errMsg = "Failed to mark session as stale [sId: ${view.docId}]"
        Log.e(TAG, errMsg, exc)
        ErrorReporter.reporter().report(IllegalStateException(errMsg, exc))
      }
    }
  }

  private suspend fun waitForRefresh(list: List<LiveSessionView>) = coroutineScope {
    // Every refresh uses the CACHE read policy, and failures are caught per session in
    // refreshConnStatus.
    list.map { async { refreshConnStatus(it, ReadPolicy.CACHE)} }.awaitAll()
    Log.d(TAG, "Refresh complete")
  }
}
