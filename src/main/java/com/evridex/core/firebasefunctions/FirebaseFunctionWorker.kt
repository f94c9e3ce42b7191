/*
 * Runs queued Firebase function calls as WorkManager jobs on top of FirebaseFunctionWorkerCore.
 * callFunction packs the call and a HasNetworkConstraint flag into the input Data, then enqueues a
 * one-time request that requires connectivity only when the context's isDataRestricted is false.
 * When the job runs, doWork may promote it to the foreground and then delegates to the core
 * worker. If an unconstrained job asks for a retry, the call is re-enqueued with a network
 * constraint and one fewer retry, and the current job fails. Exceptions other than cancellation
 * are reported and rethrown.
 */
package com.evridex.core.firebasefunctions

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.device.JsonString
import app.device.NotificationHelper.areNotificationsEnabled
import app.device.NotificationHelper.createForegroundChannel
import app.device.NotificationHelper.buildNotification as getNotificationBuilder
import app.device.NotificationHelper.hasChannel
import app.device.isDataRestricted
import app.device.NotificationHelper.randomNotificationId
import reporting.ErrorReporter
import java.util.concurrent.CancellationException

class FirebaseFunctionWorker(
    context: Context,
    workerParams: WorkerParameters,
) : FirebaseFunctionWorkerCore(context, workerParams) {

    /**
     * Returns true only if "ForegroundServiceChannel" exists. It creates the channel when
     * notifications are enabled, then checks again.
     */
    private fun ensureForegroundChannel(): Boolean {

        if (hasChannel(applicationContext,"ForegroundServiceChannel")) {
            return true
        }

        if (!areNotificationsEnabled(applicationContext)) {
            return false
        }

        createForegroundChannel(applicationContext)

        return hasChannel(applicationContext,"ForegroundServiceChannel")
    }

    /**
     * When no channel can be had, the error is reported and the work continues in the background
     * rather than failing.
     */
    private suspend fun promoteToForeground() {

        if (ensureForegroundChannel()) {

            val notification = getNotificationBuilder(
                applicationContext,
                "ForegroundServiceChannel",
                "Sync with server...",
                "",
                "488aff"
            ).setOngoing(true).build()

            val notificationId = randomNotificationId()

            setForeground(
                ForegroundInfo(
                    notificationId,
                    notification
                )
            )
        } else {
            ErrorReporter.getInstance().reportError(
                RuntimeException("Unable to promote to foreground"),
                "ERR: Foreground service channel does not exist, and notifications are disabled"
            )
        }
    }

    /**
     * Availability here means only that the context's isDataRestricted is false; actual
     * connectivity is not checked.
     */
    private suspend fun promoteToForegroundIfOnline() {

        if (!isNetworkAvailable(applicationContext)) {
            return
        }

        promoteToForeground()
    }

    /**
     * Rebuilds the call from this job's input data and enqueues it with a network constraint,
     * reducing the retry budget by one. For example, maxRetry 3 becomes EnqueueOptions(2).
     */
    private fun enqueueFromInput(): WorkerDescriptor {

        val call = FunctionCall.fromWorkData(inputData)

        return enqueueWorkRequest(applicationContext,
            funcName = call.funcName,
            fnDataJsonString = call.funcData?.jsonString,
            options = EnqueueOptions(
                call.maxRetry - 1
            ),
            requireNetworkConstraint = true
        )
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        return !context.isDataRestricted
    }

    /**
     * A missing flag defaults to true, so only jobs explicitly enqueued without a constraint count
     * as offline retries.
     */
    private fun isOfflineRetry(result: Result): Boolean {
        if (result !is Result.Retry) return false
        return !inputData.getBoolean("HasNetworkConstraint",true)
    }

    override suspend fun doWork(): Result {
        return try {

            promoteToForegroundIfOnline()

            var result = super.doWork()

            if (isOfflineRetry(result)) {
                enqueueFromInput()
                // Failing this job keeps WorkManager from retrying it alongside the new
                // constrained request.
                result = Result.failure()
            }

            result
        } catch (e: Throwable) {
            // Cancellation is a normal stop, so it is not reported; it is still rethrown.
            if (e !is CancellationException) {
                ErrorReporter.getInstance().reportException(e)
            }
            throw e
        }
    }

    companion object {

        fun callFunction(
            appContext: Context,
            funcName: String,
            fnDataJsonString: String?,
            options: EnqueueOptions
        ): WorkerDescriptor {

            // Connectivity is required only when the context's isDataRestricted is false.
            // Otherwise the job runs unconstrained, and doWork handles any retry it requests.
            val requireNetworkConstraint = !appContext.isDataRestricted

            return enqueueWorkRequest(appContext,funcName, fnDataJsonString, options, requireNetworkConstraint)
        }

        private fun enqueueWorkRequest(
            appContext: Context,
            funcName: String,
            fnDataJsonString: String?,
            options: EnqueueOptions,
            requireNetworkConstraint: Boolean
        ): WorkerDescriptor {

            // Invalid input throws here, before anything is enqueued.
            if (funcName.isBlank()) {
                throw IllegalArgumentException("'funcName' can not be empty")
            }

            options.validate()

            val dataFn = JsonString.fromString(fnDataJsonString)

            val workData = FunctionCall(
                funcName,
                dataFn,
                options.retryAttempts
            ).toWorkData()

            val data = Data.Builder().apply {
                putAll(workData)
                // Stored so that isOfflineRetry can later tell whether this request carried a
                // network constraint.
                putBoolean("HasNetworkConstraint", requireNetworkConstraint)
            }.build()

            val constraints = Constraints.Builder().apply {
                if (requireNetworkConstraint) {
                    setRequiredNetworkType(NetworkType.CONNECTED)
                }
            }.build()

            val (policy, delay) = options.backOffOptions
            val initialDelay = options.initialDelay

            val req = OneTimeWorkRequestBuilder<FirebaseFunctionWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay.time, initialDelay.unit)
                .setBackoffCriteria(policy, delay.time, delay.unit)
                .build()

            val op = WorkManager.getInstance(appContext).enqueue(req)

            // Returns the request id together with the enqueue Operation so the caller can track
            // the job.
            return WorkerDescriptor(req.id,op)
        }
    }
}
