/*
 * Lets the web layer ask whether a tracked session has a connection issue and start or stop the
 * periodic connectivity monitor. Status questions are answered two ways: getConnectionStatus reads
 * the current SessionConnectionStatus for a session id, while refreshConnectionStatus has
 * ConnectivityMonitorScheduler re-check the session before answering. Change notifications go
 * through the single connectionIssueReceiver, which is registered when the plugin is built and
 * closed in onDestroy.
 */
package com.evridex.personal_safety.rts

import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin.ExecutionThread
import com.evridex.core.util.cordova.BaseCordovaPlugin
import com.evridex.personal_safety.rts.live.SessionConnectionStatus
import app.connectivity.ConnectivityChecker
import app.connectivity.ConnectivityMonitorScheduler
import channel.LifecycleEvents
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONObject
import rtdbhelpers.ReadPolicy

class RtsPlugin : BaseCordovaPlugin() {
    /**
     * Registered at construction, so subscribe calls work from the first bridge call; onDestroy
     * closes it before calling super.
     */
    private val connectionIssueReceiver: LifecycleEvents = ConnectionIssueReceiver().apply { register() }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun getConnectionStatus(sessionId: String, callbackContext: CallbackContext) {
        val sessionStatus = SessionConnectionStatus(appContext, sessionId)

        // A session that is not live answers null instead of false, so the caller can tell "not
        // live" apart from "live with no issue".
        if (sessionStatus.isLive) {
            val result = PluginResult(PluginResult.Status.OK, sessionStatus.hasIssue)
            callbackContext.sendPluginResult(result)
        } else {
            // The cast gives the bare null a type, so Kotlin can pick the String constructor of
            // PluginResult.
            val result = PluginResult(PluginResult.Status.OK, null as String?)
            callbackContext.sendPluginResult(result)
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun refreshConnectionStatus(sessionId: String, isLive: Boolean, callbackContext: CallbackContext) {
        // runBlocking holds the worker thread until the refresh has finished, so the result is
        // sent before the method returns.
        runBlocking {
            // Live sessions are refreshed with the CACHE read policy and all other sessions with
            // DEFAULT.
            val connectionMode = if (isLive) ReadPolicy.CACHE else ReadPolicy.DEFAULT
            val sessionStatus = ConnectivityMonitorScheduler
                .refreshStatus(appContext, sessionId, connectionMode)

            val result = PluginResult(PluginResult.Status.OK, sessionStatus.hasIssue)
            callbackContext.sendPluginResult(result)
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun calcInactiveThreshold(timeout: Long, forForeground: Boolean, callbackContext: CallbackContext) {
        // The foreground flag is negated before the call, and integer division drops any
        // remainder, so a returned 90500 becomes 90.
        val seconds = ConnectivityChecker.timeoutMillis(timeout, !forForeground) / 1000
        val returnObj = JSONObject(mapOf("value" to seconds))
        callbackContext.success(returnObj)
    }

    @CordovaMethod
    private fun subscribeOnConnChanged(eventEmitterId: String, callbackContext: CallbackContext) {
        connectionIssueReceiver.subscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun unsubscribeOnConnChanged(eventEmitterId: String, callbackContext: CallbackContext): Boolean {
        return connectionIssueReceiver.unsubscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun startConnectionMonitor(callbackContext: CallbackContext) {
        ConnectivityMonitorScheduler.schedulePeriodicMonitor(appContext)
        callbackContext.success()
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun stopConnectionMonitor(callbackContext: CallbackContext) {
        ConnectivityMonitorScheduler.cancelPeriodicMonitor(appContext)
        callbackContext.success()
    }

    override fun onDestroy() {
        connectionIssueReceiver.close()
        super.onDestroy()
    }

    companion object
}
