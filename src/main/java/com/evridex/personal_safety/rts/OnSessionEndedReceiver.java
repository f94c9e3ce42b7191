/*
 * Forwards session-end notices from the default EventBus. Between start and onStop, each
 * SessionEndedEvent reaches onAppEvent on a background thread. It is reduced to its session id and
 * handed to emit as a one-key JSON object.
 */
package com.evridex.personal_safety.rts;

import androidx.annotation.Keep;

import channel.LifecycleEvents;

import events.SessionEndedEvent;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CoroutineScope;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The OnSessionEndedReceiver forwards the ended sessions.
 */
public final class OnSessionEndedReceiver
  extends LifecycleEvents
  implements EventReceiver {
  private EventData toEventData(SessionEndedEvent sessionEnded) {
    return new EventData(
      sessionEnded.getSessionId()
    );
  }

  /**
   * Runs on an EventBus background thread; only the session id leaves this class, and any other
   * data in the event is dropped.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onAppEvent(SessionEndedEvent data) {
    // Forward the session information
    this.emit(toEventData(data).toJson());
  }

  public OnSessionEndedReceiver() {
    super("Rts.TrackingPlugin", "OnSessionEnded");
  }

  @Override
  public void start(CoroutineScope scope) {
    EventBus.
      getDefault().
    register(this);
  }

  @Override
  public void onStop() {
    EventBus.
      getDefault().
    unregister(this);
  }

  @Keep
  private static final class EventData {
    private final String sessionId;

    public final String getSessionId() {
      return this.sessionId;
    }

    public EventData(String sessionId) {
      this.sessionId = sessionId;
    }

    /**
     * Produces an object with the single key sessionId, holding whatever id the event carried.
     */
    public final JSONObject toJson() {
      return new JSONObject(MapsKt.mapOf(
        TuplesKt.to("sessionId", sessionId)
      ));
    }
  }
}
