/*
 * Fluent configuration for a closeable broadcast subscription: a limit on handled events and
 * filters that gate each event.
 */
package app.device;

import kotlin.jvm.functions.Function0;

public interface BroadcastBuilder extends AutoCloseable {
   BroadcastBuilder setMaxEvents(int maxEvents);

   BroadcastBuilder addFilter(Function0<Boolean> filter);
}
