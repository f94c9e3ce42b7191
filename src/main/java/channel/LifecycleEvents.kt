package channel

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * One event stream that a plugin keeps open to the web app. Each subscriber is a kept callback
 * under its event emitter id; every emitted event goes to all of them, until they unsubscribe or
 * the stream is closed with its plugin.
 */
open class LifecycleEvents(private val tag: String, private val eventName: String) : AutoCloseable {
    private val subscribers = ConcurrentHashMap<String, CallbackContext>()

    /**
     * Keeps the callback open for this stream's events. A second subscription under the same id
     * replaces the first.
     */
    fun subscribe(eventEmitterId: String, callbackContext: CallbackContext) {
        Log.d(tag, "[$eventName] subscribe [$eventEmitterId]")
        subscribers[eventEmitterId] = callbackContext
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT).apply { keepCallback = true })
    }

    /**
     * Ends the subscription's callback and answers whether there was one.
     */
    fun unsubscribe(eventEmitterId: String, callbackContext: CallbackContext): Boolean {
        val removed = subscribers.remove(eventEmitterId)
        removed?.let(::end)
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, removed != null))
        return removed != null
    }

    /**
     * Sends the event to every subscriber.
     */
    fun emit(event: JSONObject) {
        Log.d(tag, "[$eventName] emit to ${subscribers.size} [$event]")
        subscribers.values.forEach {
            it.sendPluginResult(PluginResult(PluginResult.Status.OK, event).apply { keepCallback = true })
        }
    }

    /**
     * Starts the stream's source; by default it is [onListen] in the given scope.
     */
    open fun start(scope: CoroutineScope) = onListen(scope)

    protected open fun onListen(scope: CoroutineScope) = Unit

    /**
     * Ends every subscriber's callback.
     */
    override fun close() {
        subscribers.keys.toList().forEach { id -> subscribers.remove(id)?.let(::end) }
    }

    private fun end(callbackContext: CallbackContext) =
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT).apply { keepCallback = false })
}
