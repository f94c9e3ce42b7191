package alarm

/**
 * Callers can wait for a Boolean outcome and release the object through close().
 */
abstract class SuspendCloseable : AutoCloseable {
    abstract suspend fun evaluate(): Boolean
}
