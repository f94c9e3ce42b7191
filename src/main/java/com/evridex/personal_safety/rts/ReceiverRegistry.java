package com.evridex.personal_safety.rts;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * The class {@code ReceiverRegistry} collects all available receivers and starts, stops and
 * closes them together.
 */
final class ReceiverRegistry implements AutoCloseable {
  /**
   * The receiver used for forwarding newly added locations.
   */
  private final OnNewLocationReceiver locationReceiver;
  /**
   * The receiver used for forwarding ended sessions.
   */
  private final OnSessionEndedReceiver sessionEndedReceiver;
  /**
   * The receiver used for forwarding tracking state changes.
   */
  private final OnTrackingStateChanged trackingStateReceiver;

  /**
   * The list of receivers managed by this registry.
   */
  private final List<EventReceiver> receivers;

  /**
   * Receivers are unregistered first so none gets events while being closed. Checked exceptions
   * from close are rethrown without wrapping. The first failure ends the loop, and later receivers
   * stay open.
   */
  @Override
  public void close() {
    try {
      this.stop();

      // Now close all those AutoClosables
      for (EventReceiver eventReceiver : receivers) {
        eventReceiver.close();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }


  /**
   * Starts in list order with the same scope. If one throws, the receivers before it stay
   * registered.
   */
  public final void start(CoroutineScope scope) {
    for (EventReceiver eventReceiver : receivers) {
      eventReceiver.start(scope);
    }
  }
  public final void stop() {
    for (EventReceiver eventReceiver : receivers) {
      eventReceiver.onStop();
    }
  }

  public final OnNewLocationReceiver getLocationReceiver() {
    return this.locationReceiver;
  }

  public final OnSessionEndedReceiver getSessionEndedReceiver() {
    return this.sessionEndedReceiver;
  }

  public final OnTrackingStateChanged getTrackingStateReceiver() {
    return trackingStateReceiver;
  }

  public ReceiverRegistry() {
    super();

    locationReceiver = new OnNewLocationReceiver();
    sessionEndedReceiver = new OnSessionEndedReceiver();
    trackingStateReceiver = new OnTrackingStateChanged();

    // The list is fixed here, and its order sets the start, stop and close order.
    this.receivers = CollectionsKt.listOf(
      locationReceiver,
      sessionEndedReceiver,
      trackingStateReceiver
    );
  }

  /**
   * Rethrows the given throwable without declaring checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
