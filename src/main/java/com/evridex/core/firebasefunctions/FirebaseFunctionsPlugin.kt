/*
 * Exposes Firebase callable functions to JavaScript through Cordova, with both actions running on
 * a worker thread. call blocks on the function's task and answers with its data or with an error
 * object. enqueue passes the request to FunctionCaller for background running and answers at once
 * with the worker id. Option objects from JS are turned back into strings and decoded with
 * kotlinx.serialization into the nested option classes, which convert second counts into
 * TimeAndUnit or EnqueueOptions. Failures become PluginError payloads, whose codes are found
 * through ErrorCode.
 */
package com.evridex.core.firebasefunctions

import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin
import com.evridex.core.util.cordova.BaseCordovaPlugin
import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.apache.cordova.CallbackContext
import org.json.JSONObject
import reporting.ErrorReporter

class FirebaseFunctionsPlugin : BaseCordovaPlugin() {

    /**
     * Call options from JS, where timeout is a number of seconds and may be left out.
     */
    @Serializable
    class PluginCallOptions(
        private val timeout: Long? = null
    ) {
        companion object {
            fun fromJson(jsonObject: JSONObject?): PluginCallOptions {
                // A null options object gives a default instance, so toCallOptions falls back to
                // FunctionCaller.defaultTimeout.
                if (jsonObject == null) return PluginCallOptions()

                val jsonString = jsonObject.toString()
                // Unknown keys are ignored so extra JS fields don't break decoding, but a known
                // key with a value of the wrong type still makes decodeFromString throw.
                val format = Json {
                    ignoreUnknownKeys = true
                }
                val deserializer = format.serializersModule.serializer<PluginCallOptions>()
                val options = format.decodeFromString(deserializer, jsonString)
                return options
            }
        }

        fun toCallOptions(): TimeAndUnit {
            // For example, {"timeout": 30} gives TimeAndUnit(30, SECONDS), while {} gives the
            // shared default.
            if (timeout == null) return FunctionCaller.defaultTimeout

            return TimeAndUnit(
                timeout,
                TimeUnit.SECONDS,
            )
        }
    }

    @Serializable
    class PluginEnqueueOptions(
        private val maxRetries: Int? = null,
        private val initialDelay: Long? = null
    ) {
        companion object {
            /**
             * Unlike PluginCallOptions.fromJson, this takes no null; buildEnqueueOptions handles a
             * missing options object before calling it.
             */
            fun fromJson(jsonObject: JSONObject): PluginEnqueueOptions {
                val jsonString = jsonObject.toString()
                val format = Json {
                    ignoreUnknownKeys = true
                }
                val deserializer = format.serializersModule.serializer<PluginEnqueueOptions>()
                val options = format.decodeFromString(deserializer, jsonString)
                return options
            }
        }

        fun toTaskOptions(): EnqueueOptions {
            val taskOptions = EnqueueOptions()

            // Only the fields that are present override the EnqueueOptions defaults;
            // {"maxRetries": 3} sets retryAttempts to 3 and keeps the default initialDelay.
            if (maxRetries != null) taskOptions.retryAttempts = maxRetries

            if (initialDelay != null) taskOptions.initialDelay = TimeAndUnit(
                initialDelay,
                TimeUnit.SECONDS,
            )

            return taskOptions
        }
    }

    /**
     * Error payload passed to the Cordova error callback.
     */
    private class PluginError(
        private val code: String,
        @Suppress("unused") private val message: String? = "",
        @Suppress("unused") private val detail: Any? = null,
    ) {
        companion object {
            /**
             * A FirebaseFunctionsException whose cause is UnknownHostException, or any
             * IOException, is reported as a connection error. Any other throwable is rethrown as
             * IllegalStateException, so call() fails instead of reaching the error callback.
             */
            fun fromThrowable(e: Throwable): PluginError {
                return when (e) {
                    is FirebaseFunctionsException -> if (e.cause is UnknownHostException) {
                        connectionError()
                    } else {
                        fromFunctionsException(e)
                    }
                    is IOException -> {
                        connectionError()
                    }
                    else -> {
                        throw IllegalStateException("Unhandled error cause", e)
                    }
                }
            }

            private fun fromFunctionsException(source: FirebaseFunctionsException): PluginError {
                // The code goes through the ErrorCode lookup, while the message and details are
                // passed through unchanged.
                return PluginError(
                    ErrorCode.run { source.code.toJsCode() },
                    source.message,
                    source.details,
                )
            }

            private fun connectionError(): PluginError {
                return PluginError(
                    ErrorCode.CONNECTION.jsCode,
                    "Unable to establish connection with server",
                )
            }
        }

        /**
         * Builds the {code, message, detail} object that is handed to the JS error callback.
         */
        fun toJson(): JSONObject {
            val result = mapOf(
                "code" to code,
                "message" to message,
                "detail" to detail,
            )
            return JSONObject(result)
        }

        @Suppress("unused")
        enum class ErrorCode(private val value: Int, val jsCode: String) {
            // @formatter:off
            OK(0, "ok"),
            CANCELLED(1, "cancelled"),
            UNKNOWN(2, "unknown"),
            INVALID_ARGUMENT(3, "invalid-argument"),
            DEADLINE_EXCEEDED(4, "deadline-exceeded"),
            NOT_FOUND(5, "not-found"),
            ALREADY_EXISTS(6, "already-exists"),
            PERMISSION_DENIED(7, "permission-denied"),
            RESOURCE_EXHAUSTED(8, "resource-exhausted"),
            FAILED_PRECONDITION(9, "failed-precondition"),
            ABORTED(10, "aborted"),
            OUT_OF_RANGE(11, "out-of-range"),
            UNIMPLEMENTED(12, "unimplemented"),
            INTERNAL(13, "internal"),
            UNAVAILABLE(14, "unavailable"),
            DATA_LOSS(15, "data-loss"),
            UNAUTHENTICATED(16, "unauthenticated"),
            CONNECTION(-1, "connection");
            // @formatter:on

            companion object {
                /**
                 * Keyed by value, so it supplies the ordinal lookup used in fromFunctionsCode.
                 */
                private val map = values().associateBy(ErrorCode::value)

                /**
                 * Maps a Firebase Functions error code to the code reported to JS.
                 */
                fun FirebaseFunctionsException.Code.toJsCode(): String {
                    return fromFunctionsCode(this).jsCode
                }

                /**
                 * Looks the code up by its ordinal; unknown codes are reported and mapped to UNKNOWN.
                 */
                fun fromFunctionsCode(ffCode: FirebaseFunctionsException.Code): ErrorCode {
                    // For example, ordinal 5 gives NOT_FOUND and then "not-found". An ordinal that
                    // isn't in the map is reported, and the return inside run leaves the function
                    // with UNKNOWN.
                    return map[ffCode.ordinal] ?: run {
                        val e = IllegalStateException(
                            "Unknown FirebaseFunctionsException.Code - " +
                                    "[c: $ffCode] [o: ${ffCode.ordinal}]"
                        )
                        ErrorReporter.getInstance().report(e)
                        return ErrorCode.UNKNOWN
                    }
                }
            }
        }
    }

    @Suppress("unused")
    @Throws(InterruptedException::class)
    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
    fun call(
        name: String,
        data: JSONObject?,
        options: JSONObject?,
        callbackContext: CallbackContext
    ) {
        // A blank name throws before any request is built.
        check(name.isNotBlank()) { "'name' can not be blank" }

        val timeout = PluginCallOptions.fromJson(options).toCallOptions()
        val task = FunctionCaller.callFunction(name, data, timeout)

        try {
            // This blocks the worker thread until the task finishes. A failed task shows up as an
            // ExecutionException that wraps the real cause, and an interrupt propagates as
            // InterruptedException.
            val result = Tasks.await(task)
            callbackContext.success(result.resultToJson())
        } catch (e: ExecutionException) {
            // An ExecutionException with no cause becomes an IllegalStateException instead of an
            // error callback.
            callbackContext.error(
                PluginError
                    .fromThrowable(e.cause ?: throw IllegalStateException("ExecutionException does not have a 'cause'", e))
                    .toJson()
            )
        }
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
    fun enqueue(
        name: String,
        data: JSONObject?,
        options: JSONObject?,
        callbackContext: CallbackContext,
    ) {
        check(name.isNotBlank()) { "'name' can not be blank" }

        val handle = buildEnqueueOptions(options)
            .let {
                // data is sent on as its JSON string, or null when absent, together with the
                // application context from the base plugin.
                FunctionCaller.enqueue(appContext, name, data?.toString(), it)
            }

        // Success here only means the work was queued; JS gets the worker id as a string and the
        // function's own result doesn't come back through this callback.
        callbackContext.success(handle.workerId.toString())
    }

    private fun HttpsCallableResult.resultToJson(): JSONObject {
        // The function's result is wrapped as {"data": ...} for the success callback.
        val result = mapOf("data" to data)
        return JSONObject(result)
    }

    private fun buildEnqueueOptions(options: JSONObject?): EnqueueOptions {
        // Null options give a default EnqueueOptions without going through deserialization.
        return if (options == null) EnqueueOptions() else {
            PluginEnqueueOptions.fromJson(options)
                .toTaskOptions()
        }
    }
}
