package alarm;

import p8.d_2;

/**
 * Callers can wait for a Boolean outcome and release the object through close().
 */
public abstract class SuspendCloseable implements AutoCloseable {
    public abstract Object awaitResult(d_2<? super Boolean> continuation);
}
