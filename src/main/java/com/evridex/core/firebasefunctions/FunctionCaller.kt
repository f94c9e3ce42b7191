package com.evridex.core.firebasefunctions

import android.content.Context
import android.util.Log
import app.device.TextUtilsKt
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Singleton entry point for HTTPS callable functions, called either directly or through a queued
 * worker.
 */
object FunctionCaller {
    private val TAG = FunctionCaller::class.java.simpleName

    // 70 seconds, used when callFunction is invoked without a timeout.
    val defaultTimeout = TimeAndUnit(70L, TimeUnit.SECONDS)

    /**
     * Throws IllegalArgumentException when name has no text. Failures are logged under a tag
     * ending in [requestId], and the task is returned with its listeners attached. Without a
     * requestId a random UUID is used, so separate calls get separate log tags.
     */
    @JvmStatic
    fun callFunction(
        name: String,
        args: JSONObject?,
        timeout: TimeAndUnit = defaultTimeout,
        requestId: String = UUID.randomUUID().toString(),
    ): Task<HttpsCallableResult> {
        if (!TextUtilsKt.hasText(name)) {
            throw IllegalArgumentException("'" + "funcName" + "' can not be empty")
        }
        val tag = buildLogTag(requestId)
        // The timeout applies to this callable reference and the call made through it.
        return FirebaseFunctions.getInstance().getHttpsCallable(name)
            .withTimeout(timeout.time, timeout.unit)
            .call(args)
            .addOnFailureListener { e -> Log.e(tag, "[$name] Failed", e) }
    }

    /**
     * Interruptions and errors other than invalid arguments or missing authorisation are retryable;
     * execution exceptions are judged by their cause.
     */
    @JvmStatic
    fun isRetryable(err: Throwable): Boolean {
        if (err is InterruptedException) {
            return true
        }
        if (err is ExecutionException) {
            // An ExecutionException with no cause is not retried. Recursion unwraps nested
            // ExecutionExceptions down to the first other cause.
            return err.cause?.let { isRetryable(it) } ?: false
        }
        if (err is FirebaseFunctionsException) {
            // These codes are the only FirebaseFunctionsException codes treated as not retryable.
            when (err.code) {
                FirebaseFunctionsException.Code.INVALID_ARGUMENT,
                FirebaseFunctionsException.Code.UNAUTHENTICATED,
                FirebaseFunctionsException.Code.PERMISSION_DENIED -> return false
                else -> {}
            }
        }
        // Any error type not handled above counts as retryable.
        return true
    }

    /**
     * Hands the call and options unchanged to FirebaseFunctionWorker and returns its descriptor.
     */
    @JvmStatic
    fun enqueue(appContext: Context, name: String, args: String?, options: EnqueueOptions): WorkerDescriptor {
        return FirebaseFunctionWorker.callFunction(appContext, name, args, options)
    }

    private fun buildLogTag(execId: String): String {
        // For example, execId "abc" gives "FunctionCaller[abc]".
        return "$TAG[$execId]"
    }
}
