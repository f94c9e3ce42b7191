/*
 * A closeable check that answers, suspending, whether something holds.
 */
package alarm

abstract class CapabilityEvaluator : AutoCloseable {
    abstract suspend fun evaluate(): Boolean
}
