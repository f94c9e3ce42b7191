/*
 * Registers a non-exported receiver for a list of intent actions and runs a callback for each
 * matching broadcast until the listener is closed. The constructor registers the receiver right
 * away, so filters and a limit set later through the builder methods only affect broadcasts that
 * arrive after those calls. A broadcast must have a non-blank action from the list and pass every
 * filter. Then the callback runs and the count rises, and once a positive limit is reached the
 * listener closes itself, which unregisters the receiver and clears the filters.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

final class BroadcastListener implements AutoCloseable, BroadcastBuilder {
   private final Context context;
   private final List<String> actions;
   private final Function1<Intent, Unit> block;
   private final String tag;
   private final String logTag;
   private final BroadcastReceiver receiver;
   private final List<Function0<Boolean>> filters;
   /**
    * Limit on handled broadcasts; it starts at -1, and any value below 1 means unlimited.
    */
   private int maxEvents;
   /**
    * Counts only broadcasts that passed every check and reached the callback; rejected or filtered
    * ones are not counted.
    */
   private int eventCount;
   /**
    * Set by the first close so that a later close does not call unregisterReceiver again, which
    * Android rejects for a receiver that is no longer registered.
    */
   private boolean closed;

   public BroadcastListener(Context context, List<String> intentActions, Function1<? super Intent, Unit> block) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intentActions, "intentActions");
      Intrinsics.checkNotNullParameter(block, "block");
      this.context = context;
      this.actions = intentActions;
      this.block = (Function1<Intent, Unit>)block;
      // Random six-character tag embedded in logTag to tell listener instances apart.
      this.tag = Base62Encoder.INSTANCE.randomString(6);
      this.logTag = "listenBroadcast[" + this.tag + "]";
      this.receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            access$getLogTag$p(BroadcastListener.this);
            new StringBuilder().append("[onReceive] [").append(intent != null ? intent.getAction() : null).append(']');
            if (intent == null) {
               return;
            }

            String action = intent.getAction();
            // Broadcasts with a null or blank action are dropped before the action list is
            // consulted.
            if (action == null || StringsKt.isBlank(action)) {
               return;
            }

            // Only actions from the constructor's list go on to the filters; e.g. with actions [A,
            // B], a broadcast for C returns here.
            if (!CollectionsKt.contains(access$getActions$p(BroadcastListener.this), intent.getAction())) {
               return;
            }

            // Filters run in the order they were added and stop at the first that returns false;
            // that broadcast is neither handled nor counted.
            for (Function0<Boolean> filter : access$getFilters$p(BroadcastListener.this)) {
               if (!filter.invoke()) {
                  access$getLogTag$p(BroadcastListener.this);
                  return;
               }
            }

            // The callback runs before the count rises, so an exception thrown by the callback
            // leaves the count unchanged.
            access$getBlock$p(BroadcastListener.this).invoke(intent);
            access$setEventCount$p(BroadcastListener.this, BroadcastListener.this.getEventCount() + 1);
            int count = BroadcastListener.this.getEventCount();
            int max = BroadcastListener.this.getMaxEvents();
            // A maximum below 1 means no limit
            if (1 <= max && max <= count) {
               access$getLogTag$p(BroadcastListener.this);
               new StringBuilder().append("[onReceive] Closing after handling ").append(BroadcastListener.this.getEventCount())
                       .append(" events");
               // Closing from inside onReceive unregisters this same receiver, so no further
               // broadcasts reach it.
               BroadcastListener.this.close();
            }
         }
      };
      // One filter holds every requested action, so a single receiver serves all of them.
      IntentFilter filter = new IntentFilter();
      Iterator<String> iterator = intentActions.iterator();

      while(iterator.hasNext()) {
         filter.addAction(iterator.next());
      }

      // Not exported: the app's own and the system's broadcasts still arrive, and Android 14 refuses
      // a receiver for the app's own actions that names neither.
      ContextCompat.registerReceiver(context, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
      new StringBuilder().append("Registered ").append(this.actions);
      this.filters = new ArrayList<>();
      // Default -1 means there is no event limit until setMaxEvents is called.
      this.maxEvents = -1;
   }

   /**
    * Idempotent: only the first call unregisters the receiver and drops the filters; later calls
    * do nothing.
    */
   @Override
   public void close() {
      if (!this.isClosed()) {
         this.closed = true;
         this.context.unregisterReceiver(this.receiver);
         this.filters.clear();
      }

   }

   /**
    * Returns this for chaining. Any value below 1 disables the limit, and a value at or below the
    * current count closes the listener at the next handled broadcast.
    */
   @Override
   public BroadcastListener setMaxEvents(int maxEvents) {
      this.maxEvents = maxEvents;
      return this;
   }

   /**
    * Returns this for chaining; the filter applies to broadcasts received after this call, in
    * addition to those already added.
    */
   @Override
   public BroadcastListener addFilter(Function0<Boolean> filter) {
      Intrinsics.checkNotNullParameter(filter, "filter");
      this.filters.add(filter);
      return this;
   }

   public int getEventCount() {
      return this.eventCount;
   }

   public int getMaxEvents() {
      return this.maxEvents;
   }

   public boolean isClosed() {
      return this.closed;
   }

   /**
    * Static accessors through which the anonymous receiver reads and updates the listener's
    * private state.
    */
   public static final Function1 access$getBlock$p(BroadcastListener listener) {
      return listener.block;
   }

   public static final List<Function0<Boolean>> access$getFilters$p(BroadcastListener listener) {
      return listener.filters;
   }

   public static final List access$getActions$p(BroadcastListener listener) {
      return listener.actions;
   }

   public static final String access$getLogTag$p(BroadcastListener listener) {
      return listener.logTag;
   }

   public static final void access$setEventCount$p(BroadcastListener listener, int eventCount) {
      listener.eventCount = eventCount;
   }
}
