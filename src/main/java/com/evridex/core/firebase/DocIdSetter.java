package com.evridex.core.firebase;

/**
 * Sets the document id.
 */
public interface DocIdSetter {
    /**
     * Receives the id of a document as a string.
     */
    void setDocId(String id);
}
