// Stand-in for Cloud Firestore's com.google.firebase.firestore.ListenerRegistration: the handle that
// stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; no event reaches it afterwards. */
    void remove();
}
