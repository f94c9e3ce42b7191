package com.evridex.core.firebase

/**
 * Sets the document id.
 */
interface DocIdSetter {
    /**
     * Receives the id of a document as a string.
     */
    var docId: String
}
