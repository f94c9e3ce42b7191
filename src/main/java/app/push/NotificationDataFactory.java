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
    public final NotificationData createNotificationData(Intent param1Intent) {
      Intrinsics.checkNotNullParameter(param1Intent, "intent");
      MessageData.Companion companion = MessageData.Companion;
      MessageData.ExtrasPresence extrasPresence = companion.getPresence(param1Intent);
      if (!extrasPresence.isAllPresent()) {
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("Invalid intent. Missing required properties - ");
        stringBuilder2.append(extrasPresence.getMissing());
        throw new IllegalArgumentException(stringBuilder2.toString());
      } 
      String str = companion.getType(param1Intent);
      StringBuilder stringBuilder1 = new StringBuilder();
      stringBuilder1.append("Creating notification data from type [");
      stringBuilder1.append(str);
      stringBuilder1.append(']');
      // Each case number is the hashCode of the string compared inside it, so changing a literal
      // means changing its case value too.
      switch (str.hashCode()) {
        case 1095692943:
          if (str.equals("request"))
            return new RequestNotificationData(param1Intent); 
          break;
        case 595233003:
          if (str.equals("notification"))
            return new NotificationData(param1Intent); 
          break;
        case -340323263:
          if (str.equals("response"))
            return new ResponseNotificationData(param1Intent); 
          break;
      } 
      return new NotificationData(param1Intent);
    }
    
    private Companion() {}
  }

}
