package handler

import android.content.Context
import app.push.NativeActionHandler
import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo
import push.requests.ResponseNotificationData

/**
 * Base of the handlers for pushes of type "response": handle() is the action, and the push's
 * parts are read through the functions below.
 */
abstract class BaseResponseHandler(name: String) : NativeActionHandler(name) {
    protected abstract fun handle(): Boolean

    override fun executeAction(): Boolean = handle()

    protected fun receiverId(): String = receiverId

    protected fun senderInfo(): SenderInfo = senderInfo

    protected fun context(): Context = context

    protected fun requestId(): String =
        (notificationData as? ResponseNotificationData)?.requestId ?: notificationData.localId

    protected fun metadata() = Metadata(notificationData.timestamp)

    protected fun fcmMessage() = FcmMessage(notificationData.actionData)

    class Metadata(private val sentTime: Long) {
        fun sentTime() = sentTime
    }

    class FcmMessage(private val actionHandlerData: ActionHandlerData?) {
        fun actionHandlerData() = actionHandlerData
    }
}
