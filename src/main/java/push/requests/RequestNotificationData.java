package push.requests;

import android.content.Context;
import android.content.Intent;

import app.device.IntentExtrasKt;

import com.evridex.core.firebasefunctions.EnqueueOptions;
import com.evridex.personal_safety.firebasefunctions.requests.core.NoHandlerResponse;
import com.evridex.personal_safety.firebasefunctions.system.log.RequestNotificationMarkReceived;

import push.notification.NotificationData;

/**
 * A push of type "request": another user asks something of this one. Its "requestId" extra names
 * the request that the answer goes to.
 */
public class RequestNotificationData extends NotificationData {
    private final String requestId;

    public RequestNotificationData(Intent intent) {
        super(intent);
        this.requestId = IntentExtrasKt.getStringExtra(intent, "requestId", "");
    }

    public final String getRequestId() {
        return requestId;
    }

    @Override
    public void markReceived(Context appContext) {
        new RequestNotificationMarkReceived(new RequestNotificationMarkReceived.Payload(requestId, getLocalId()))
                .enqueue(appContext, new EnqueueOptions());
    }

    /** The requester is told that this app has no handler for the request. */
    @Override
    public void notifyUnsupportedData(Context appContext) {
        new NoHandlerResponse(new NoHandlerResponse.Args(requestId)).enqueue(appContext, new EnqueueOptions());
        super.notifyUnsupportedData(appContext);
    }
}
