/*
 * A BroadcastBuilder that ignores every call. The setters return the same instance for chaining
 * and close does nothing, so one shared INSTANCE serves all callers.
 */
package app.device;

import kotlin.jvm.functions.Function0;

final class NoOpReceiver implements BroadcastBuilder {
    @Override
    public final BroadcastBuilder setMaxEvents(int maxEvents) {
        return this;
    }

    @Override
    public final BroadcastBuilder addFilter(Function0<Boolean> filter) {
        return this;
    }

    @Override
    public void close() {
    }

    public static final NoOpReceiver INSTANCE = new NoOpReceiver();

    private NoOpReceiver() {
    }
}
