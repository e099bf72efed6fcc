// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage: one bucket kept as
// files under a local folder, the system property "firebase.storage.dir" or else
// ${java.io.tmpdir}/firebase-storage (read at each transfer).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static final String DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage instance;

    private FirebaseStorage() {}

    /**
     * Needs no initialized FirebaseApp here, unlike Firebase Storage.
     */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File root() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }
}
