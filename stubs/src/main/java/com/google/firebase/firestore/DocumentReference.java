// Stand-in for Cloud Firestore's com.google.firebase.firestore.DocumentReference: a document path in
// the in-memory database, with its reads, writes and snapshot listener.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The slash path from the database root, e.g. "users/u1/projects/p1/views/v1". */
    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore,
                FirebaseFirestore.Paths.collection(path + "/" + collectionPath));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(path));
    }

    /** Replaces the document with data (a map or an object). */
    public Task<Void> set(Object data) {
        return write(data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        // Any non-null options act as a full merge; the real method honours mergeFields and
        // rejects null options.
        return write(data, options != null);
    }

    private Task<Void> write(Object data, boolean merge) {
        Map<String, Object> encoded;
        try {
            encoded = ObjectMapping.encodeDocument(data);
        } catch (IllegalArgumentException e) {
            return invalid(e);
        }
        return firestore.commit(Collections.singletonList(
                new FirebaseFirestore.Write(path, encoded, merge, false)));
    }

    /** Updates fields named by dotted paths; fails with NOT_FOUND when the document doesn't exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> encoded;
        try {
            encoded = ObjectMapping.encodeDocument(data);
        } catch (IllegalArgumentException e) {
            return invalid(e);
        }
        return firestore.commit(Collections.singletonList(
                new FirebaseFirestore.Write(path, encoded, false, true)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An unpaired trailing field is dropped here; the real method rejects an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    /** Calls listener with the current snapshot now, and again after each change to the document. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }

    static <T> Task<T> invalid(IllegalArgumentException e) {
        return Tasks.forException(new FirebaseFirestoreException(
                e.getMessage(), FirebaseFirestoreException.Code.INVALID_ARGUMENT));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
