package com.evridex.personal_safety.rts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evridex.personal_safety.rts.live.RtsConnMonitorScheduler;
import com.evridex.personal_safety.rts.tracking.AutoReconnectWorker;

import app.tracking.TrackingController;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The class {@code ReloadReceiver} schedules the connection monitoring and, while tracking is
 * active, the auto reconnection whenever a broadcast is received.
 */
public final class ReloadReceiver
  extends BroadcastReceiver {
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }

  static {
    // Gives the tag "Rts.ReloadReceiver".
    StringBuilder builder = new StringBuilder().append("Rts.");
    String simpleName = ReloadReceiver.class.getSimpleName();
    TAG = builder.append(simpleName).toString();
  }

  /**
   * The companion instance.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * The log tag
   */
  private static final String TAG;

  /**
   * Every broadcast refreshes the monitor schedule, whatever its action. The reconnect worker is
   * scheduled only while a tracking session is saved. The intent may be null and is not read.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Make sure that the connection monitor is scheduled; the delay takes its default value
    RtsConnMonitorScheduler.INSTANCE.scheduleRefresh(context, 0L);

    // Make sure the auto reconnection is triggered
    if (TrackingController.Companion.getSavedSessionId() != null) {
      AutoReconnectWorker.Companion.enqueue(context);
    }
  }
}
