// Stand-in for Firestore's read source (the in-memory store gives the same document from each).
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
