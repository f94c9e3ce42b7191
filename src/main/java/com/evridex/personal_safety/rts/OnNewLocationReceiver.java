/*
 * Forwards location updates from the default EventBus. After start registers this object, each
 * NewLocationEvent reaches onAppEvent on a background thread. There it becomes an EventData
 * holding the session, segment and event ids plus the mapped event, and its JSON goes to the
 * inherited emit. onStop unregisters again.
 */
package com.evridex.personal_safety.rts;

import androidx.annotation.Keep;

import channel.LifecycleEvents;

import events.NewLocationEvent;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.CoroutineScope;

import rts.EventMapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The OnNewLocationReceiver keeps track of location updates.
 */
public final class OnNewLocationReceiver
  extends LifecycleEvents
  implements EventReceiver {
  /**
   * The location's event is turned into a map by EventMapper and wrapped in a JSONObject; the
   * three ids are copied as they stand, null included.
   */
  private EventData toEventData(NewLocationEvent location) {
    JSONObject eventJson = new JSONObject(EventMapper.eventToMap(location.getEvent()));

    return new EventData(
      location.getSessionId(),
      location.getSegmentId(),
      location.getEventId(),
      eventJson
    );
  }

  /**
   * ASYNC mode makes EventBus run this on its background pool rather than the posting thread, so
   * several events may be emitted concurrently.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onAppEvent(NewLocationEvent data) {
    // Forward the data
    this.emit(toEventData(data).toJson());
  }

  public OnNewLocationReceiver() {
    super("Rts.TrackingPlugin", "OnAddLocation");
  }

  /**
   * The scope is not used; registering with the process-wide default bus is what starts delivery.
   */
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
    private final JSONObject event;
    private final String eventId;
    private final String segmentId;
    private final String sessionId;

    public final String getSessionId() {
      return this.sessionId;
    }

    public final String getSegmentId() {
      return this.segmentId;
    }

    public final String getEventId() {
      return this.eventId;
    }

    public final JSONObject getEvent() {
      return this.event;
    }

    public EventData(String sessionId,
                     String segmentId,
                     String eventId,
                     JSONObject locationEvent) {
      this.sessionId = sessionId;
      this.segmentId = segmentId;
      this.eventId = eventId;
      this.event = locationEvent;
    }

    /**
     * Builds the emitted object with the keys sessionId, segmentId, eventId and event; the event
     * stays a nested JSONObject rather than a string.
     */
    public final JSONObject toJson() {
      return new JSONObject(MapsKt.mapOf(
        TuplesKt.to("sessionId", sessionId),
        TuplesKt.to("segmentId", segmentId),
        TuplesKt.to("eventId", eventId),
        TuplesKt.to("event", event)
      ));
    }
  }
}
