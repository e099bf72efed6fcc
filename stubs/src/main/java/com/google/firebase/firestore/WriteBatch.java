// Stand-in for Cloud Firestore's com.google.firebase.firestore.WriteBatch: writes collected and then
// applied together, all or none.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private IllegalArgumentException invalid;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        try {
            writes.add(new FirebaseFirestore.Write(documentRef.getPath(),
                    ObjectMapping.encodeDocument(data), false, false));
        } catch (IllegalArgumentException e) {
            // Firestore throws this from set() itself; here commit() fails.
            invalid = e;
        }
        return this;
    }

    public Task<Void> commit() {
        if (invalid != null) return DocumentReference.invalid(invalid);
        return firestore.commit(writes);
    }
}
