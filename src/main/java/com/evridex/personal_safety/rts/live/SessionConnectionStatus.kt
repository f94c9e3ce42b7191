/*
 * Tracks whether one session's connection has problems, keeping the result and any posted
 * notification id in Persistence so they outlive this object. Construction reads the stored status
 * and whether Persistence already knows the session. Each refresh asks ConnectivityChecker, then
 * posts or cancels the issue notification, saves the status and posts a ConnectionIssueEvent on
 * the default EventBus. The companion clears stored sessions whose ids are not in a given set.
 */
package com.evridex.personal_safety.rts.live

import android.content.Context
import android.util.Log
import com.evridex.personal_safety.rts.SessionNotifications
import app.connectivity.ConnectivityChecker
import events.ConnectionIssueEvent
import org.greenrobot.eventbus.EventBus
import rtdbhelpers.ReadPolicy

/**
 * Encapsulates the current status of a session and handles persisting and managing its state.
 */
class SessionConnectionStatus(context: Context, private val sessionId: String) {
    private val connectivityChecker = ConnectivityChecker(sessionId)
    private val logTag = "RTS.ConnectionStatus[$sessionId]"

    /**
     * Stays null if Persistence.getStatus returns null; saveStatus skips writing while it is null.
     */
    private var status: Persistence.Status? = null
    /**
     * Read once at construction, so isLive does not change after later saves or purges.
     */
    private val live = Persistence.hasSession(context, sessionId)

    init {
        loadStatus(context)
    }

    private fun publishResult(hasIssues: Boolean) {
        val statusText = if (!hasIssues) "OK" else "Has Issues"
        "Publishing result [status: $statusText]".asDebug(logTag)
        EventBus.getDefault().post(ConnectionIssueEvent(sessionId, hasIssues))
    }

    private fun saveStatus(context: Context) {
        if (status == null) {
            Log.w(logTag, "Status has not been set. Call `refresh` first")
            return
        }
        Persistence.setStatus(context, sessionId, status!!)
    }

    private suspend fun setStatusHasIssue(context: Context) {
        // A missing status starts as a new Persistence.Status, so the first detected issue still
        // posts a notification.
        val s = status ?: Persistence.Status()
        // If this is already an "issue", do nothing otherwise post a notification
        if (s.notId != null) {
            return
        }
        s.notId = postIssueNotification(context)
        status = s
        saveStatus(context)
    }

    private fun cancelNotification(context: Context) {
        // Runs on every healthy refresh, so a missing status is created and saved even when there
        // is nothing to cancel.
        val s = this.status ?: Persistence.Status()
        s.notId?.let {
            SessionNotifications.cancelNotification(context, it)
            s.notId = null
        }
        status = s
        saveStatus(context)
    }

    val isLive: Boolean get() = live

    /**
     * False while no status is loaded.
     */
    val hasIssue get() = status?.hasIssue ?: false

    suspend fun refresh(context: Context, policy: ReadPolicy) {
        "Refreshing status [s: $policy]".asDebug(logTag)
        val hasIssue = connectivityChecker.checkConnection(policy)

        if (!hasIssue) {
            cancelNotification(context)
        } else {
            setStatusHasIssue(context)
        }
        // Posted on every refresh, even when nothing changed.
        publishResult(hasIssue)
    }

    private fun loadStatus(context: Context) {
        status = Persistence.getStatus(context, sessionId)
    }

    private suspend fun postIssueNotification(context: Context): Int {
        return SessionNotifications.showInactive(context, logTag, sessionId)
    }

    companion object {
        /**
         * Purges any sessions from persistence that are not found in the given list.
         */
        fun purgeOldSessions(context: Context, liveSessionIds: Set<String>) {
            val sessionIds = Persistence.getSessionIds(context)
            // Example: stored ids {a, b, c} with live ids {b} leave {a, c} to clear.
            val dead = sessionIds subtract liveSessionIds

            if (dead.isEmpty()) {
                return
            }
            "Purging old sessions $dead".asDebug("LiveSessionPurger")
            Persistence.clearSessions(context, dead)
        }
    }
}

/**
 * Logs the receiver at debug level under the given tag.
 */
private fun String.asDebug(tag: String) = Log.d(tag, this)
