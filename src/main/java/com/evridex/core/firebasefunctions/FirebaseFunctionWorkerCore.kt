/*
 * Runs one remote function call as a WorkManager job and turns the outcome into a WorkManager
 * result. doWork parses the input Data into args, calls FunctionCaller with the work id as the
 * request id, and returns success, with the result text when the call returned data. On errors,
 * getErrorResult picks retry or failure. Retryable errors with no attempts left are first written
 * to a sink. Failures with parsed args are then reported with an added stack frame. args is set
 * first in doWork, and the error paths check whether it was set.
 */
package com.evridex.core.firebasefunctions

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.device.AuthUtil
import reporting.ErrorReporter
import com.evridex.personal_safety.firebasefunctions.RtdbEnqueueSink
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await
import java.util.concurrent.ExecutionException
import kotlin.math.abs

open class FirebaseFunctionWorkerCore(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {

        private val TAG = FirebaseFunctionWorkerCore::class.java.simpleName

    }

    /**
     * Rebuilt on each run with the work id and attempt count, so log lines from retries of the
     * same work can be told apart.
     */
    private var logTag = TAG

    /**
     * Stays unset when parsing fails, which is why getErrorResult checks isInitialized before
     * reading it.
     */
    private lateinit var args: FunctionCall


    override suspend fun doWork(): Result {
        logTag = "$TAG[$id][$runAttemptCount]"

        args = try {
            FunctionCall.fromWorkData(inputData)
        } catch (e: Exception) {
            Log.e(logTag, "Unable to parse 'inputData' [func: ${FunctionCall.readFuncName(inputData)}]", e)
            return getErrorResult(
                e,
                false
            )
        }

        try {
            // The work id stays the same across retries, so each attempt sends the same requestId.
            // Null data ends as success with no output.
            val result =
                FunctionCaller.callFunction(args.funcName, args.funcData?.toJsonObject(), requestId = id.toString())
                    .await()
                    .data ?: return Result.success()
            val output = Data.Builder()
                .putString("result", result.toString())
                .build()
            return Result.success(output)
        } catch (e: InterruptedException) {
            Log.e(logTag, "Request was interrupted - ${args.funcName}", e)
            // Interruption is always passed as retryable, without asking FunctionCaller.
            return getErrorResult(e, true)
        } catch (e: ExecutionException) {
            // The wrapped cause is used for logging and the retry decision, or the wrapper itself
            // when there is no cause.
            val actualError = e.cause ?: e
            Log.e(logTag, "Request failed - ${args.funcName}", actualError)
            return handleRequestError(actualError)
        } catch (e: Exception) {
            // await() rethrows the call's own error, so its retryability is judged here too.
            Log.e(logTag, "Unexpected error while requesting - $${args.funcName}", e)
            return handleRequestError(e)
        }
    }

    private suspend fun handleRequestError(e: Throwable): Result {
        return getErrorResult(e, FunctionCaller.isRetryable(e))
    }

    private suspend fun getErrorResult(e: Throwable, shouldRetry: Boolean): Result {

        // runAttemptCount starts at 0, so with maxRetry 3, attempts 0 to 2 may return retry and
        // attempt 3 fails. Input that did not parse has no args and is not retried.
        val canRetry = ::args.isInitialized && runAttemptCount < args.maxRetry
        if (shouldRetry && canRetry) {
            return Result.retry()
        }

        // Reached only when the error is retryable but attempts are used up. A sink error or the
        // 60 second timeout is only logged and recorded, so the failure result is still returned.
        if (shouldRetry) {
            try {
                val sinkTask = enqueueToSink(e.message)
                withTimeout(60 * 1000) {
                    sinkTask.await()
                }
            } catch (e: Exception) {
                Log.e(logTag, "FAILED writing to sink", e)
                ErrorReporter.getInstance().recordExceptionWithMessage(e, "FAILED writing to sink")
            }
        }

        val output = Data.Builder()
            .putString("error", e.message)
            .build()

        if (::args.isInitialized) reportError(e)

        return Result.failure(output)
    }

    private fun reportError(e: Throwable) {
        val userId = try {
            AuthUtil.getCurrentUserId()
        } catch (se: Exception) {
            se.message
        }

        // Imitate original stacktrace
        val paramsIn = args.funcName.split("_")
        val prefix = paramsIn[0]

        val cleanStackTrace = arrayOf(
            StackTraceElement(
                prefix, args.funcName, "$prefix.fcm",
                abs(e.message.hashCode()),
            )
        ) + e.stackTrace
        // Replaces the trace on the same exception object, so the added frame stays on it from
        // here on.
        e.stackTrace = cleanStackTrace


        with(ErrorReporter.getInstance()) {
            setIntKey("retries", args.maxRetry)
            setIntKey("runAttempt", runAttemptCount)
            setStringKey("funcName", args.funcName)
            // If AuthUtil throws, its message is reported as the user id, and "<blank>" stands in
            // when that is null.
            setStringKey("userId", userId ?: "<blank>")

            recordException(e)
        }
    }

    /**
     * Returns the task without waiting for it. The caller waits on it with a timeout.
     */
    private fun enqueueToSink(errorMessage: String?): Task<Void> {
        return RtdbEnqueueSink()
            .enqueue(
                args.funcName, args.funcData?.jsonString,
                runAttemptCount, errorMessage ?: "<blank>"
            )
    }

}
