// Stand-in for Cloud Firestore's com.google.firebase.firestore.FieldValue: markers in written data,
// replaced when the write is applied.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue DELETE = new FieldValue("FieldValue.delete()");
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue("FieldValue.serverTimestamp()");

    private final String name;

    private FieldValue(String name) {
        this.name = name;
    }

    /** Removes the field (update(), or set() with merge). */
    public static FieldValue delete() {
        return DELETE;
    }

    /** Becomes the time the write is applied. */
    public static FieldValue serverTimestamp() {
        // Here the local clock, not the server's.
        return SERVER_TIMESTAMP;
    }

    boolean isDelete() {
        return this == DELETE;
    }

    @Override
    public String toString() {
        return name;
    }
}
