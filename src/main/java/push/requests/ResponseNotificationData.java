package push.requests;

import android.content.Intent;

import app.device.IntentExtrasKt;

import push.notification.NotificationData;

/**
 * A push of type "response": the answer to a request this user sent, named by its "requestId"
 * extra.
 */
public class ResponseNotificationData extends NotificationData {
    private final String requestId;

    public ResponseNotificationData(Intent intent) {
        super(intent);
        this.requestId = IntentExtrasKt.getStringExtra(intent, "requestId", "");
    }

    public final String getRequestId() {
        return requestId;
    }
}
