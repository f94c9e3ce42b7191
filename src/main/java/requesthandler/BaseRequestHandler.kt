package requesthandler

import android.app.Notification
import android.content.Context
import app.push.NativeActionHandler
import com.evridex.personal_safety.firebasefunctions.requests.core.MarkApproving
import push.requests.RequestNotificationData

/**
 * Base of the handlers for pushes of type "request": process() is the action; the answer goes to
 * the request named by requesterId().
 */
abstract class BaseRequestHandler(name: String) : NativeActionHandler(name) {
    protected abstract fun process(): Boolean

    override fun executeAction(): Boolean = process()

    fun requesterId(): String =
        (notificationData as? RequestNotificationData)?.requestId ?: notificationData.localId

    /** Shows the outcome in place of the request's notification. */
    fun postNotification(notification: Notification) = updateNotification(notification)

    /** Ends a request that needs nothing more from the user: its notification goes. */
    fun finishRequest() = dismissNotification()

    fun showStatusNotification(title: String, text: String) = showForegroundNotification(title, text)

    /** Tells the server that this user is sharing a location for the request. */
    suspend fun shareLocation(context: Context, isAuto: Boolean) {
        MarkApproving(MarkApproving.Args(requesterId(), isAuto)).exec()
    }
}
