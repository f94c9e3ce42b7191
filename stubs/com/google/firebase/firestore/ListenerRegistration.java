// Stand-in for Firestore's listener registration: removing it stops the listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
