package result

/** The outcome of an operation: a [Success] with its value or a [Failure] with its error. */
sealed class Result<out V, out E>

class Success<out V, out E>(val value: V) : Result<V, E>()

class Failure<out V, out E>(val error: E) : Result<V, E>()

/** The value of a success, or null. */
fun <V> Result<V, *>.valueOrNull(): V? = (this as? Success)?.value

/** The error of a failure, or null. */
fun <E> Result<*, E>.errorOrNull(): E? = (this as? Failure)?.error

/** The same helpers for Java callers. */
object Results {
    @JvmStatic
    fun <V> valueOrNull(result: Result<V, *>): V? = result.valueOrNull()

    @JvmStatic
    fun <E> errorOrNull(result: Result<*, E>): E? = result.errorOrNull()
}
