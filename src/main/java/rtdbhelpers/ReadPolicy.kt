package rtdbhelpers

/**
 * Where a read is answered from: DEFAULT asks the server, CACHE takes the locally kept copy when
 * there is one.
 */
enum class ReadPolicy {
    DEFAULT,
    CACHE,
}
