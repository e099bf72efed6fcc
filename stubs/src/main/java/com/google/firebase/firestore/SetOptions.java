// Stand-in for Cloud Firestore's com.google.firebase.firestore.SetOptions: set() either replaces the
// document or, with merge(), merges the given fields into it.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {}

    /** Merge the given fields (nested maps field by field) into the existing document. */
    public static SetOptions merge() {
        return MERGE;
    }
}
