package com.evridex.personal_safety.rts;

import channel.LifecycleEvents;

import events.ConnectionIssueEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * This class takes care of processing connection change events to then emit them. Public, so
 * EventBus may invoke its subscriber method on the JVM (which checks the class's access, where
 * ART checks only the method's).
 */
public final class ConnectionIssueReceiver
  extends LifecycleEvents {
  /**
   * Unregisters from the bus before the base close, so no event arrives while closing.
   */
  @Override
  public void close() {
    this.stop();
    super.close();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public final void onConnectionIssueChanged(ConnectionIssueEvent data)
    throws JSONException {
    // We wrap the data in a POJO and forward it
    this.emit(OnConnChangedEvent.Companion.fromData(data).toJson());
  }

  /**
   * This receiver is not an EventReceiver and is not in ReceiverRegistry, so its owner must call
   * register and stop itself.
   */
  public ConnectionIssueReceiver() {
    super("Rts.LiveSessionPlugin", "OnConnChanged");
  }

  /**
   * Starts listening to connection issues.
   */
  public final void register() {
    EventBus.getDefault().register(this);
  }

  /**
   * Stops listening to connection issues.
   */
  public final void stop() {
    EventBus.getDefault().unregister(this);
  }
}
