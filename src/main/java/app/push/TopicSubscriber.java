/*
 * Names the Firebase Messaging topics the app uses and subscribes or unsubscribes from them: a
 * per-user direct-message topic and a fixed topic for reloading configuration. The subscribe and
 * unsubscribe tasks are started but not awaited here.
 */
package app.push;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class TopicSubscriber {
  public static final TopicSubscriber instance;
  
  public final void unsubscribeUser(String paramString) {
    Intrinsics.checkNotNullParameter(paramString, "uid");
    String str = directMessageTopic(paramString);
    FirebaseMessaging.getInstance().unsubscribeFromTopic(str);
  }
  
  private TopicSubscriber() {}
  
  public final String directMessageTopic(String paramString) {
    // A uid of "42" gives the topic "direct-message-42". unsubscribeUser relies on this same
    // format.
    String str = String.format("direct-message-%s", Arrays.copyOf(new Object[] { paramString }, 1));
    Intrinsics.checkNotNullExpressionValue(str, "format(format, *args)");
    return str;
  }
  
  public final void subscribeReloadConfig() {
    FirebaseMessaging.getInstance().subscribeToTopic("glbc-reloadConfig");
  }
  
  static {
    instance = new TopicSubscriber();
  }
}
