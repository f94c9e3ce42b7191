/*
 * Base class for calling one named Firebase callable function, with arguments built by the
 * subclass as JSON. The call can run at once as a `Task`, as a suspending call on the IO
 * dispatcher, or be enqueued as background work with the arguments turned into a string. Each
 * entry point calls `buildArgs` again, so every call uses the subclass's state at that moment.
 */
package com.evridex.personal_safety.firebasefunctions

import android.content.Context
import com.evridex.core.firebasefunctions.EnqueueOptions
import com.evridex.core.firebasefunctions.FunctionCaller
import com.evridex.core.firebasefunctions.WorkerDescriptor
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

abstract class FunctionBase(private val funcName: String) {
    // Build Firebase callable args (JSON object)
    protected abstract fun buildArgs(): JSONObject?

    protected fun defaultOptions() = EnqueueOptions()

    // Calls the function right away
    fun toTask(): Task<HttpsCallableResult> {
        // `buildArgs` may return null, and that null is passed on to `callFunction` unchanged.
        return FunctionCaller.callFunction(
            name = funcName,
            args = buildArgs()
        )
    }

    // Calls the function on the IO dispatcher and awaits its result
    suspend fun exec(): HttpsCallableResult = withContext(Dispatchers.IO) {
            // `await` suspends until the Task completes, and a failed Task surfaces here as a
            // thrown exception.
            toTask().await()
    }

    // Schedules the call as background work
    fun enqueue(appContext: Context, options: EnqueueOptions = defaultOptions()): WorkerDescriptor {
        // The arguments are stored as a JSON string for the queued work; null arguments stay null.
        val argsStr = buildArgs()?.toString()
        return FunctionCaller.enqueue(
            appContext = appContext,
            name = funcName,
            args = argsStr,
            options = options
        )
    }

    companion object {
        /**
         * This shared helper just delegates to `ClientInfo.create()` and keeps no state.
         */
        fun getClientInfo(): ClientInfo {
            return ClientInfo.create()
        }
    }
}
