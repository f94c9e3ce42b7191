/*
 * Reads a push message from an Intent's extras and exposes its action, log id, notification id,
 * sender and timestamp. Two placeholder receiver ids stand for whoever is signed in; getReceiverId
 * and isIntendedReceiver resolve them through AuthUtil. dismissNotification and
 * replaceNotification act on the system notification under the message's own id, each after a 200
 * ms pause. Unhandled actions are reported and answered with an update notice, and markReceived
 * enqueues a call carrying the log id.
 */
package push.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.device.AuthUtil;
import app.device.NotificationHelper;
import app.messages.MessageData;

import com.evridex.core.firebasefunctions.EnqueueOptions;
import com.evridex.personal_safety.firebasefunctions.system.log.NotificationMarkReceived;
import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData;
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo;

import kotlin.text.StringsKt;

import reporting.ErrorReporter;

import kotlin.jvm.internal.Intrinsics;

public class NotificationData {

    /**
     * Holds the pause shared through WAITER; pauseBeforeShow blocks the calling thread for 200 ms.
     */
    public static final class NotificationWaiter {
        private NotificationWaiter() {
        }

        private final void pauseBeforeShow(String method) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                StringBuilder sb = new StringBuilder();
                sb.append(method);
                sb.append("(): ");
                sb.append("Fail to wait for notification to show");
                Log.e("PushPlugin_Notification", sb.toString());
            }
        }
    }

    public static final NotificationWaiter WAITER = new NotificationWaiter();
    private final MessageData pushMessage;

    /**
     * Rejects a null intent or one without extras before MessageData reads it.
     */
    public NotificationData(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Argument 'intent' is null.");
        }
        if (intent.getExtras() == null) {
            throw new IllegalArgumentException("Invalid intent. getExtras() returned null.");
        }
        this.pushMessage = new MessageData(intent);
    }

    /**
     * True only when the receiver id equals this literal placeholder; isAsCurrUser does the same
     * with its own placeholder.
     */
    private final boolean isRequireCurrUser() {
        return Intrinsics.areEqual(this.pushMessage.getReceiverId(), "{__.rv:requireCurrUser}");
    }

    private final boolean isAsCurrUser() {
        return Intrinsics.areEqual(this.pushMessage.getReceiverId(), "{__.rv:asCurrUser}");
    }

    public final ActionHandlerData getActionData() {
        return this.pushMessage.getActionData();
    }

    public final String getActionName() {
        String action;
        ActionHandlerData data = getActionData();
        // Gives "" when there is no action data or no action, so log lines never show null.
        return (data == null || (action = data.getAction()) == null) ? "" : action;
    }

    public final String getLocalId() {
        return this.pushMessage.getLogId();
    }

    public final int getNotificationId() {
        return this.pushMessage.getNotId();
    }

    public final SenderInfo getSenderInfo() {
        return this.pushMessage.getSender();
    }

    public final long getTimestamp() {
        return this.pushMessage.getSenderTime();
    }

    public final String getReceiverId() {
        // For either placeholder the signed-in user's id is returned, or ".[No User]" when nobody
        // is signed in; any other id passes through unchanged.
        if (isAsCurrUser() || isRequireCurrUser()) {
            String userId = AuthUtil.getCurrentUserId();
            if (userId == null) {
                userId = ".[No User]";
            }
            return userId;
        }
        return this.pushMessage.getReceiverId();
    }

    /**
     * Returns the title unless it is null or blank. Otherwise returns the empty
     * string, never null.
     */
    public final String getLocalKey(boolean includeNfo) {
        String title = this.pushMessage.getTitle();
        boolean hasTitle = false;
        if (title != null && !StringsKt.isBlank(title)) {
            hasTitle = true;
        }
        String titleString = hasTitle ? title : null;
        if (titleString != null) {
            return titleString;
        }
        // With no title and includeNfo true, the validator's requireTitle runs first; "" comes
        // back only if that call returns normally.
        if (includeNfo) {
            this.pushMessage.getValidator().requireTitle();
        }
        return "";
    }

    public final String describe() {
        String action = this.pushMessage.getAction();
        // Uses the message's raw action rather than getActionName; for log id "42" and no action
        // it gives "[lid: 42] [ahd: <null>]".
        return "[lid: " + getLocalId() + "] [ahd: " + (action == null ? "<null>" : action) + ']';
    }

    public final void dismissNotification(Context context) {
        WAITER.pauseBeforeShow("dismissNotification");
        // Cancels by the message's notification id, so only the notification posted for this
        // message is removed.
        NotificationHelper.cancelNotification(context, getNotificationId());
    }

    public final void replaceNotification(Context context, Notification notification) {
        WAITER.pauseBeforeShow("replaceNotification");
        // Posting under the same id replaces the existing notification instead of adding a second
        // one.
        NotificationHelper.postNotification(context, notification, getNotificationId());
    }

    public void notifyUnsupportedData(Context appContext) {
        ErrorReporter.Companion.getInstance().report(new IllegalStateException("No action handler - [" + getActionName() + ']'));
        // The notice goes out under a random id so it does not overwrite the notification for the
        // original message.
        NotificationHelper.postNotificationRandomId(appContext, NotificationHelper.createNotification(appContext, "PushPluginChannel", "Unable to process data", "You have received data which is incompatible with the current version." + System.lineSeparator() + "Please visit the app store and update to a latest version of the app.", "f04141"));
    }

    public final boolean isIntendedReceiver() {
        // A message sent as the current user is accepted whoever is signed in.
        if (isAsCurrUser()) {
            return true;
        }
        String currUser = AuthUtil.getCurrentUserId();
        // With requireCurrUser and a signed-in user, getReceiverId returns that same user, so the
        // check below passes; for a plain receiver "u1" and current user "u2" it fails.
        if (isRequireCurrUser() && currUser == null) {
            Log.e("PushPlugin_Notification", "Message requires a signed in user [" + getActionName() + "]");
            return false;
        } else if (!Intrinsics.areEqual(currUser, getReceiverId())) {
            Log.e("PushPlugin_Notification", "Current user is not the intended receiver - " + currUser);
            return false;
        } else {
            return true;
        }
    }

    public void markReceived(Context appContext) {
        NotificationMarkReceived.Payload payload = new NotificationMarkReceived.Payload(getLocalId());
        // The call is only enqueued with default options; its result is not awaited here.
        new NotificationMarkReceived(payload).enqueue(appContext, new EnqueueOptions());
    }
}
