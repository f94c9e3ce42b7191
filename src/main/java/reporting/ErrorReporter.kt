/*
 * Nothing is sent anywhere: every report is one Log.e line that carries the current keys map and
 * breadcrumb list. The many aliases forward to report(throwable) or to reportError(message,
 * throwable).
 */
package reporting

import android.content.Context
import android.util.Log

/**
 * The app's error reporter: one instance for the process, reached as ErrorReporter.instance,
 * getInstance(), get(), reporter() or instance(). What is reported is written to the log, with
 * the keys and breadcrumbs set so far.
 */
class ErrorReporter private constructor() {
    /**
     * The map keeps insertion order, so keys print in the order they were first set, and setting a
     * key again replaces its value in place.
     */
    private val keys = LinkedHashMap<String, Any?>()
    /**
     * The list grows with each breadcrumb and is never cleared.
     */
    private val breadcrumbs = ArrayList<String>()

    fun init(context: Context) {
        setContext(context)
    }

    fun setContext(context: Context) {
        keys["package"] = context.packageName
    }

    /**
     * With message "x", key package=p and no breadcrumbs, this logs "x {package=p} []". A null
     * message prints as "null".
     */
    fun report(throwable: Throwable) {
        Log.e(TAG, "${throwable.message} $keys $breadcrumbs", throwable)
    }

    /**
     * The arguments are passed on in swapped order.
     */
    fun report(throwable: Throwable, message: String) = reportError(message, throwable)

    fun reportMessage(message: String) = Log.e(TAG, "$message $keys $breadcrumbs")

    /**
     * throwable defaults to null, so only the message line is logged, without a stack trace.
     */
    fun reportError(message: String, throwable: Throwable? = null) =
        Log.e(TAG, "$message $keys $breadcrumbs", throwable)

    fun reportError(throwable: Throwable, message: String) = reportError(message, throwable)

    fun recordExceptionWithMessage(throwable: Throwable, message: String) = reportError(message, throwable)

    fun recordException(throwable: Throwable) = report(throwable)

    fun reportException(throwable: Throwable) = report(throwable)

    fun logException(throwable: Throwable) = report(throwable)

    fun logExceptionWithInfo(throwable: Throwable, info: String) = reportError(info, throwable)

    fun log(message: String) = Log.i(TAG, message)

    /**
     * This uses the caller's tag and priority and adds no keys or breadcrumbs.
     */
    fun log(priority: Int, tag: String, message: String) = Log.println(priority, tag, message)

    fun error(message: String) = Log.e(TAG, message)

    fun addBreadcrumb(message: String) {
        synchronized(breadcrumbs) { breadcrumbs.add(message) }
    }

    /**
     * addBreadcrumb("step", 3) records "step: 3".
     */
    fun addBreadcrumb(name: String, value: Any?) = addBreadcrumb("$name: $value")

    fun setCustomKey(key: String, value: Any?) {
        keys[key] = value
    }

    fun setIntKey(key: String, value: Int) = setCustomKey(key, value)

    fun setStringKey(key: String, value: String?) = setCustomKey(key, value)

    fun setBooleanKey(key: String, value: Boolean) = setCustomKey(key, value)

    fun setExtra(key: String, value: Any?) = setCustomKey(key, value)

    fun setTag(tag: String?) = setCustomKey("tag", tag)

    fun setTag(key: String, value: String?) = setCustomKey(key, value)

    fun setUserId(userId: String?) = setCustomKey("userId", userId)

    fun setUser(userId: String?) = setUserId(userId)

    /**
     * This writes the same "package" key as setContext.
     */
    fun setDeviceUserId(context: Context) = setCustomKey("package", context.packageName)

    companion object {
        private const val TAG = "ErrorReporter"

        // The instance is created once with the companion, and every accessor below returns this
        // object.
        @JvmStatic
        val instance = ErrorReporter()

        @JvmStatic
        val reporter get() = instance

        @JvmStatic
        fun get() = instance

        @JvmStatic
        fun reporter() = instance

        @JvmStatic
        fun instance() = instance

        /** getInstance() as Kotlin callers write it (Java's getInstance() is the property's). */
        @JvmName("kotlinGetInstance")
        fun getInstance() = instance
    }
}
