/*
 * Builds the notification model for an incoming push intent. It first checks through MessageData
 * that every required extra is present, then chooses a NotificationData subclass from the intent's
 * type string. Request and response types get their own subclasses, and every other type falls
 * back to the base class.
 */
package app.push;

import android.content.Intent;

import app.messages.MessageData;

import kotlin.jvm.internal.Intrinsics;

import push.notification.NotificationData;
import push.requests.RequestNotificationData;
import push.requests.ResponseNotificationData;

public final class NotificationDataFactory {
  
  public static final Companion Companion = new Companion();
  
  public static final class Companion {
    /**
     * Throws IllegalArgumentException when any required extra is missing. An unknown type falls
     * back to a plain NotificationData, as "notification" does.
     */
    public final NotificationData createNotificationData(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      MessageData.Companion companion = MessageData.Companion;
      // The presence check happens before any model is built, so the constructors below can rely
      // on those extras.
      MessageData.ExtrasPresence extrasPresence = companion.getPresence(intent);
      if (!extrasPresence.isAllPresent()) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Invalid intent. Missing required properties - ");
        stringBuilder.append(extrasPresence.getMissing());
        throw new IllegalArgumentException(stringBuilder.toString());
      } 
      String str = companion.getType(intent);
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Creating notification data from type [");
      stringBuilder.append(str);
      stringBuilder.append(']');
      // The hash only narrows the case. equals confirms the match, so a different string with the
      // same hash falls through to the default; for example, "response" gives a
      // ResponseNotificationData.
      switch (str.hashCode()) {
        case 1095692943:
          if (str.equals("request"))
            return new RequestNotificationData(intent); 
          break;
        case 595233003:
          if (str.equals("notification"))
            return new NotificationData(intent); 
          break;
        case -340323263:
          if (str.equals("response"))
            return new ResponseNotificationData(intent); 
          break;
      } 
      return new NotificationData(intent);
    }
    
    private Companion() {}
  }

}
