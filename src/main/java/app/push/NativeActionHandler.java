/*
 * Base class for background services that each run one push action. onHandleIntent first rebuilds
 * the notification data from the intent and copies its id, receiver, sender and payload into
 * fields. If that fails, the error is logged and reported and nothing runs. It then calls the
 * subclass's executeAction and posts a HandlerFinishedEvent on EventBus carrying the result. An
 * exception during execution is reported and posted as a failed finish. Subclasses can also show,
 * replace or dismiss the notification, and promote the service to the foreground on Android O and
 * later.
 */
package app.push;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import reporting.ErrorReporter;
import app.device.NotificationHelper;

import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData;
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import push.notification.NotificationData;

public abstract class NativeActionHandler extends IntentService {
  public static final Companion Companion = new Companion();
  
  /**
   * Set in onCreate to the application context, so it is available before any intent is handled.
   */
  protected Context context;
  
  /**
   * Copied from the notification data; the foreground notification uses this value minus one.
   */
  private int notificationId;
  
  protected String receiverId;
  
  protected JsonObject payload;
  
  protected SenderInfo senderInfo;
  
  protected NotificationData notificationData;
  
  /**
   * Checked after executeAction so that a finish event is posted at most once per run while the
   * flag is set.
   */
  private boolean finishEventSent;
  
  /**
   * Reads the field directly rather than through the getter, because the getter throws when the
   * field is unset and this runs in error paths where initialisation may have failed.
   */
  private final String describeNotificationData() {
    return (this.notificationData != null) ? getNotificationData().describe() : "Notification data was not initialised";
  }
  
  /**
   * Sets notificationData first so that, if a later step throws, the error report can still
   * describe the notification.
   */
  private final void initFromIntent(Intent paramIntent) {
    setNotificationData(NotificationDataFactory.Companion.createNotificationData(paramIntent));
    ActionHandlerData actionHandlerData = getNotificationData().getActionData();
    // A notification without action data cannot drive a handler. The exception is caught in
    // onHandleIntent and reported there, and the action is not run.
    if (actionHandlerData == null) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Invalid intent. Handler invoked without action payload - ");
      stringBuilder.append(getClass().getSimpleName());
      throw new IllegalArgumentException(stringBuilder.toString());
    } 
    this.notificationId = getNotificationData().getNotificationId();
    setReceiverId(getNotificationData().getReceiverId());
    setSenderInfo(getNotificationData().getSenderInfo());
    setPayload(actionHandlerData.getData());
  }
  
  /**
   * The order is hook, then action, then finish event. The boolean from executeAction becomes the
   * event's successful flag.
   */
  private final void runHandler() {
    onBeforeExecute();
    boolean bool = executeAction();
    if (!this.finishEventSent)
      sendFinishEvent(bool); 
  }
  
  /**
   * Every exception is caught here, including an uninitialised payload, so this can be called from
   * the failure path of onHandleIntent without throwing again.
   */
  protected final void sendFinishEvent(boolean paramBoolean) {
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Finish [");
      stringBuilder.append(getNotificationData().getActionName());
      stringBuilder.append(" - ");
      stringBuilder.append(paramBoolean);
      stringBuilder.append(']');
      // Converts the payload to an org.json object through its string form, because the event
      // carries org.json types.
      JSONObject jSONObject = new JSONObject(getPayload().toString());
      // PushEventDispatcher subscribes to this event type and forwards it to the callbacks
      // registered for the action name.
      EventBus.getDefault().post(new HandlerFinishedEvent(getNotificationData().getActionName(), paramBoolean, jSONObject, buildSenderJson()));
    } catch (java.lang.Exception exception) {
      String str = describeNotificationData();
      Log.e("Push_NativeActionHandler", "FAILED to send finish event (" + str + ")", exception);
      ErrorReporter.Companion.getInstance().report(new RuntimeException("FAILED to send finish event", exception), str);
    } 
  }
  
  /**
   * Produces an object of the form {"sender": {...}} that the event carries as additionalData. Any
   * failure is rethrown as a RuntimeException, which sendFinishEvent then catches.
   */
  protected JSONObject buildSenderJson() throws JSONException {
    try {
      JSONObject jSONObject = new JSONObject();
      jSONObject.put("sender", new JSONObject(getSenderInfo().toJson()));
      return jSONObject;
    } catch (java.lang.Exception exception) {
      throw new RuntimeException(exception);
    } 
  }
  
  /**
   * Below Android O this returns without calling startForeground.
   */
  protected final void startForegroundNotification(Notification paramNotification) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return; 
    // With a notificationId of 5, the foreground notification is posted under id 4.
    startForeground(getNotificationId(), paramNotification);
  }
  
  /**
   * Builds nothing on versions below O, and otherwise delegates to startForegroundNotification.
   */
  protected final void showForegroundNotification(String title, String message) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return; 
    startForegroundNotification(NotificationHelper.createForegroundNotification(getContext(), title, message));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    Context context = getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
    setContext(context);
  }
  
  @Override
  public void onDestroy() {
    // Passing true also removes the foreground notification.
    stopForeground(true);
    super.onDestroy();
  }
  
  /**
   * IntentService calls this on its worker thread, one intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    try {
      if (paramIntent != null) {
        initFromIntent(paramIntent);
      } else {
        // Thrown so that a null intent takes the same log-and-report path as any other
        // initialisation failure.
        throw new IllegalArgumentException("Intent can not be null");
      } 
    } catch (java.lang.Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Unable to initialise properties from intent [");
      stringBuilder.append(getClass().getSimpleName());
      stringBuilder.append(']');
      String str = stringBuilder.toString();
      Log.e("Push_NativeActionHandler", str, exception);
      ErrorReporter.Companion.getInstance().report(new RuntimeException(str, exception), describeNotificationData());
      // No finish event is posted on this path, because the action name and payload may not exist.
      return;
    } 
    try {
      runHandler();
    } catch (java.lang.Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Exception handling intent [");
      // Initialisation succeeded on this path, so notificationData is set and the getter will not
      // throw.
      stringBuilder.append(getNotificationData().getActionName());
      stringBuilder.append(']');
      String str = stringBuilder.toString();
      Log.e("Push_NativeActionHandler", str, exception);
      ErrorReporter.Companion.getInstance().report(new RuntimeException(str, exception), describeNotificationData());
      // Tells listeners that the action failed instead of leaving them without any result.
      sendFinishEvent(false);
    } 
  }
  
  @Override
  public void onTaskRemoved(Intent paramIntent) {
    // Removes any foreground notification when the app's task is removed.
    Intrinsics.checkNotNullParameter(paramIntent, "rootIntent");
    stopForeground(true);
    super.onTaskRemoved(paramIntent);
  }
  
  /**
   * The name is handed to IntentService, which uses it for its worker thread.
   */
  protected NativeActionHandler(String paramString) {
    super(paramString);
  }
  
  /**
   * Derives the foreground notification id as notificationId minus one.
   */
  private final int getNotificationId() {
    return this.notificationId - 1;
  }
  
  protected final void dismissNotification() {
    getNotificationData().dismissNotification(getContext());
  }
  
  /**
   * This getter and the four below throw UninitializedPropertyAccessException while their field is
   * unset. The trailing return null is never reached, because that call always throws.
   */
  protected final Context getContext() {
    Context context = this.context;
    if (context != null)
      return context; 
    Intrinsics.throwUninitializedPropertyAccessException("context");
    return null;
  }
  
  protected final NotificationData getNotificationData() {
    NotificationData notificationData = this.notificationData;
    if (notificationData != null)
      return notificationData; 
    Intrinsics.throwUninitializedPropertyAccessException("notificationData");
    return null;
  }
  
  protected final JsonObject getPayload() {
    JsonObject jsonObject = this.payload;
    if (jsonObject != null)
      return jsonObject; 
    Intrinsics.throwUninitializedPropertyAccessException("payload");
    return null;
  }
  
  protected final String getReceiverId() {
    String str = this.receiverId;
    if (str != null)
      return str; 
    Intrinsics.throwUninitializedPropertyAccessException("receiverId");
    return null;
  }
  
  protected final SenderInfo getSenderInfo() {
    SenderInfo senderInfo = this.senderInfo;
    if (senderInfo != null)
      return senderInfo; 
    Intrinsics.throwUninitializedPropertyAccessException("senderInfo");
    return null;
  }
  
  /**
   * Runs on the worker thread. Its return value is reported as the action's success.
   */
  protected abstract boolean executeAction();
  
  protected final void updateNotification(Notification paramNotification) {
    getNotificationData().replaceNotification(getContext(), paramNotification);
  }
  
  /**
   * This setter and the four below reject null with a NullPointerException.
   */
  protected final void setContext(Context paramContext) {
    Intrinsics.checkNotNullParameter(paramContext, "<set-?>");
    this.context = paramContext;
  }
  
  protected final void setNotificationData(NotificationData notificationData) {
    Intrinsics.checkNotNullParameter(notificationData, "<set-?>");
    this.notificationData = notificationData;
  }
  
  protected final void setPayload(JsonObject paramJsonObject) {
    Intrinsics.checkNotNullParameter(paramJsonObject, "<set-?>");
    this.payload = paramJsonObject;
  }
  
  protected final void setReceiverId(String paramString) {
    Intrinsics.checkNotNullParameter(paramString, "<set-?>");
    this.receiverId = paramString;
  }
  
  protected final void setSenderInfo(SenderInfo paramSenderInfo) {
    Intrinsics.checkNotNullParameter(paramSenderInfo, "<set-?>");
    this.senderInfo = paramSenderInfo;
  }
  
  /**
   * Runs just before executeAction; it does nothing.
   */
  protected final void onBeforeExecute() {}
  
  public static final class Companion {
    private Companion() {}
  }

  /**
   * Event posted when a handler finishes. action, actionPayload and additionalData are checked
   * non-null when it is built.
   */
  public static final class HandlerFinishedEvent {
    public final String action;
    
    public final boolean successful;
    
    public final JSONObject actionPayload;
    
    public final JSONObject additionalData;
    
    public HandlerFinishedEvent(String action, boolean successful, JSONObject actionPayload, JSONObject additionalData) {
      Intrinsics.checkNotNullParameter(action, "action");
      Intrinsics.checkNotNullParameter(actionPayload, "actionPayload");
      Intrinsics.checkNotNullParameter(additionalData, "additionalData");
      this.action = action;
      this.successful = successful;
      this.actionPayload = actionPayload;
      this.additionalData = additionalData;
    }
  }
}
