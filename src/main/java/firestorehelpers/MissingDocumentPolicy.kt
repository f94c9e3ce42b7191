package firestorehelpers

/**
 * What a document read gives for a document that does not exist.
 */
enum class MissingDocumentPolicy {
    /** null instead of the snapshot. */
    ReturnNull,
}
