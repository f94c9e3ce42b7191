/*
 * Forwards handler-finished events from EventBus to Cordova callbacks that were registered per
 * action name. addCallback records a callback under an action. When a HandlerFinishedEvent
 * arrives, every callback for that action receives the same JSON result and is kept open for later
 * results. A single instance is registered with EventBus from construction until unregister. After
 * that, getInstance replaces it with a fresh instance that has no callbacks.
 */
package app.push;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushEventDispatcher {
  
  public static final Companion Companion;
  
  /**
   * These are concurrent collections because events arrive on EventBus background threads while
   * callbacks may be added from other threads. A CopyOnWriteArrayList lets the loop below iterate
   * over a snapshot.
   */
  private final Map<String, List<CallbackContext>> callbacksByAction;
  
  /**
   * Written under synchronized(this) in unregister and read by getInstance.
   */
  private boolean disposed;
  
  private static PushEventDispatcher instance;
  
  /**
   * With ASYNC mode, EventBus delivers on its own background thread rather than the thread that
   * posted the event.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onHandlerFinished(NativeActionHandler.HandlerFinishedEvent paramHandlerFinishedEvent) throws JSONException {
    Intrinsics.checkNotNullParameter(paramHandlerFinishedEvent, "event");
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(Intrinsics.stringPlus("handlerFinishReceiver: [", paramHandlerFinishedEvent.action));
    stringBuilder.append(']');
    String str = stringBuilder.toString();
    List<CallbackContext> list = this.callbacksByAction.get(paramHandlerFinishedEvent.action);
    // An event for an action with no callbacks is dropped, not queued for a later addCallback.
    if (list == null) {
      StringBuilder noCallbacksLog = new StringBuilder();
      noCallbacksLog.append(Intrinsics.stringPlus(str, " Has no callbacks"));
      return;
    } 
    StringBuilder executingLog = new StringBuilder();
    executingLog.append(str);
    executingLog.append(" Executing ");
    executingLog.append(list.size());
    executingLog.append(" callbacks");
    // The JSON is built once and the same object is sent to each callback.
    JSONObject jSONObject = buildEventJson(paramHandlerFinishedEvent);
    for (CallbackContext callbackContext : list) {
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jSONObject);
      // Keeping the callback lets the same Cordova callback receive every later event for this
      // action.
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    } 
  }
  
  /**
   * Duplicates are allowed, so a callback added twice under one action receives each event twice.
   */
  public final void addCallback(String paramString, CallbackContext paramCallbackContext) {
    Intrinsics.checkNotNullParameter(paramString, "action");
    Intrinsics.checkNotNullParameter(paramCallbackContext, "callbackContext");
    List<CallbackContext> callbacks = this.callbacksByAction.get(paramString);
    if (callbacks == null)
      callbacks = new CopyOnWriteArrayList<CallbackContext>(); 
    callbacks.add(paramCallbackContext);
    this.callbacksByAction.put(paramString, callbacks);
  }
  
  /**
   * Produces {"action", "successful", "actionPayload", "additionalData"}, where additionalData is
   * the handler's sender JSON.
   */
  private final JSONObject buildEventJson(NativeActionHandler.HandlerFinishedEvent paramHandlerFinishedEvent) throws JSONException {
    JSONObject jSONObject = new JSONObject();
    jSONObject.put("action", paramHandlerFinishedEvent.action);
    jSONObject.put("successful", paramHandlerFinishedEvent.successful);
    jSONObject.put("actionPayload", paramHandlerFinishedEvent.actionPayload);
    jSONObject.put("additionalData", paramHandlerFinishedEvent.additionalData);
    return jSONObject;
  }
  
  /**
   * This is one-way for this instance; getInstance then hands out a new one.
   */
  public final void unregister() {
    // The disposed flag makes repeated or concurrent calls unregister from EventBus only once.
    synchronized (this) {
      if (!this.disposed) {
        EventBus.getDefault().unregister(this);
        this.disposed = true;
      } 
      return;
    } 
  }
  
  @Override
  protected final void finalize() {
    unregister();
  }
  
  static {
    Companion = new Companion();
    // The first instance is created, and so registered with EventBus, when the class loads.
    instance = new PushEventDispatcher();
  }
  
  private PushEventDispatcher() {
    this.callbacksByAction = new ConcurrentHashMap<String, List<CallbackContext>>();
    // Registration works because this class has an @Subscribe method. From here on, every
    // HandlerFinishedEvent posted reaches this instance.
    EventBus.getDefault().register(this);
  }
  
  public static final class Companion {
    /**
     * Synchronized on the companion so that two callers cannot both replace a disposed instance.
     */
    public final synchronized PushEventDispatcher getInstance() {
      if (PushEventDispatcher.instance.disposed)
        PushEventDispatcher.instance = new PushEventDispatcher();
      return PushEventDispatcher.instance;
    }
    
    private Companion() {}
  }

}
