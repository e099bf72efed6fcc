// Stand-in for Cloud Firestore's com.google.firebase.firestore.DocumentSnapshot: a document's fields
// as they were when it was read (or null fields when it did not exist).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    private final String path;
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data == null ? null : (Map<String, Object>) ObjectMapping.copy(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** The fields (a copy), or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) ObjectMapping.copy(data);
    }

    /** The value at a dotted field path, or null. */
    public Object get(String field) {
        return data == null ? null : ObjectMapping.copy(FirebaseFirestore.Paths.valueAt(data, field));
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    /** The document as an object of type (see ObjectMapping), or null when it does not exist. */
    public <T> T toObject(Class<T> type) {
        return data == null ? null : ObjectMapping.toObject(data, type);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
