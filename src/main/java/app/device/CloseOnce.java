/*
 * Wraps an action so that close runs it at most once, even when close is called repeatedly or from
 * several threads.
 */
package app.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CloseOnce implements AutoCloseable {
    private Function0<Unit> preCloseAction;
    private final Function0<Unit> closeAction;
    private boolean closed;

    public CloseOnce(Function0<Unit> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        closeAction = block;
    }

    @Override
    public void close() {
        Function0<Unit> function0 = preCloseAction;
        if (function0 != null) {
            function0.invoke();
        }
        // Only the flag check and set are locked, and the action runs outside the lock. The first
        // caller runs it and later callers return early.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        closeAction.invoke();
    }
}
