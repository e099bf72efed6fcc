// Stand-in for Cloud Firestore's com.google.firebase.firestore.FirebaseFirestore: one process-wide
// database held in memory. Documents are maps addressed by slash paths
// ("users/u1/projects/p1/views/v1"); writes apply at once, every task returned is already complete,
// and snapshot listeners are called on the writing thread, in write order, after each change.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Object lock = new Object();
    /** Document path to stored fields, in path order. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** Counts applied writes; each snapshot carries the count it was taken at. */
    private long version;

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, Paths.collection(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, Paths.document(documentPath));
    }

    /** Every collection named collectionId, at any depth. */
    public Query collectionGroup(String collectionId) {
        if (collectionId.contains("/")) {
            throw new IllegalArgumentException("Collection id must not contain '/': " + collectionId);
        }
        return new Query(this, null, collectionId, new ArrayList<>(), -1);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Deletes every document and drops every listener, so a run starts from an empty database. */
    public Task<Void> clearPersistence() {
        // The real method fails while the instance is in use and clears only the local cache; here
        // every document and listener goes.
        synchronized (lock) {
            documents.clear();
            registrations.clear();
            version++;
        }
        return Tasks.forResult(null);
    }

    // ---- reads ---------------------------------------------------------------------------------

    DocumentSnapshot snapshot(String path) {
        synchronized (lock) {
            return new DocumentSnapshot(this, path, documents.get(path));
        }
    }

    List<DocumentSnapshot> query(Query q) {
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
                if (q.limit >= 0 && result.size() >= q.limit) break;
                if (q.matches(e.getKey(), e.getValue())) {
                    result.add(new DocumentSnapshot(this, e.getKey(), e.getValue()));
                }
            }
        }
        return result;
    }

    // ---- writes --------------------------------------------------------------------------------

    /** One write of a batch. */
    static final class Write {
        final String path;
        final Map<String, Object> data;
        final boolean merge;
        final boolean update;

        Write(String path, Map<String, Object> data, boolean merge, boolean update) {
            this.path = path;
            this.data = data;
            this.merge = merge;
            this.update = update;
        }
    }

    /** Applies all writes or none; the task fails when one can't be applied. */
    Task<Void> commit(List<Write> writes) {
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
            Timestamp now = Timestamp.now();
            try {
                for (Write w : writes) {
                    Map<String, Object> current = changed.containsKey(w.path)
                            ? changed.get(w.path) : documents.get(w.path);
                    changed.put(w.path, apply(current, w, now));
                }
            } catch (FirebaseFirestoreException e) {
                return Tasks.forException(e);
            } catch (IllegalArgumentException e) {
                // The real client throws such data errors from set() or update() directly; here
                // they fail the task.
                return Tasks.forException(new FirebaseFirestoreException(
                        e.getMessage(), FirebaseFirestoreException.Code.INVALID_ARGUMENT));
            }
            version++;
            Set<String> paths = new LinkedHashSet<>();
            for (Map.Entry<String, Map<String, Object>> e : changed.entrySet()) {
                if (!e.getValue().equals(documents.get(e.getKey()))) paths.add(e.getKey());
                documents.put(e.getKey(), e.getValue());
            }
            for (Registration r : registrations) {
                if (paths.contains(r.path)) {
                    DocumentSnapshot s = new DocumentSnapshot(this, r.path, documents.get(r.path));
                    long v = version;
                    events.add(() -> r.deliver(s, v));
                }
            }
        }
        for (Runnable event : events) event.run();
        return Tasks.forResult(null);
    }

    private static Map<String, Object> apply(Map<String, Object> current, Write w, Timestamp now)
            throws FirebaseFirestoreException {
        if (w.update) {
            if (current == null) {
                throw new FirebaseFirestoreException("No document to update: " + w.path,
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }
            Map<String, Object> out = deepCopy(current);
            for (Map.Entry<String, Object> e : w.data.entrySet()) {
                String[] fieldPath = Paths.field(e.getKey());
                Map<String, Object> parent = out;
                for (int i = 0; i < fieldPath.length - 1; i++) {
                    Object child = parent.get(fieldPath[i]);
                    if (!(child instanceof Map)) {
                        child = new LinkedHashMap<String, Object>();
                        parent.put(fieldPath[i], child);
                    }
                    parent = asMap(child);
                }
                String last = fieldPath[fieldPath.length - 1];
                if (isDelete(e.getValue())) parent.remove(last);
                else parent.put(last, resolve(e.getValue(), now));
            }
            return out;
        }
        if (w.merge && current != null) {
            Map<String, Object> out = deepCopy(current);
            merge(out, w.data, now);
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (w.merge) merge(out, w.data, now);
        else out.putAll(asMap(resolve(w.data, now)));
        return out;
    }

    private static void merge(Map<String, Object> target, Map<String, Object> data, Timestamp now) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            if (isDelete(value)) {
                target.remove(e.getKey());
            } else if (value instanceof Map && target.get(e.getKey()) instanceof Map) {
                merge(asMap(target.get(e.getKey())), asMap(value), now);
            } else if (value instanceof Map) {
                Map<String, Object> child = new LinkedHashMap<>();
                merge(child, asMap(value), now);
                target.put(e.getKey(), child);
            } else {
                target.put(e.getKey(), resolve(value, now));
            }
        }
    }

    /** Replaces serverTimestamp() markers by the write time; delete() is only valid at a field. */
    private static Object resolve(Object value, Timestamp now) {
        if (value instanceof FieldValue) {
            if (((FieldValue) value).isDelete()) {
                throw new IllegalArgumentException(
                        "FieldValue.delete() can only be used with update() and set() with merge");
            }
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : asMap(value).entrySet()) {
                out.put(e.getKey(), resolve(e.getValue(), now));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof FieldValue) {
                    throw new IllegalArgumentException(value + " is not valid inside an array");
                }
                out.add(resolve(item, now));
            }
            return out;
        }
        return value;
    }

    private static boolean isDelete(Object value) {
        return value instanceof FieldValue && ((FieldValue) value).isDelete();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> deepCopy(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) v = deepCopy(asMap(v));
            else if (v instanceof List) v = new ArrayList<>((List<?>) v);
            out.put(e.getKey(), v);
        }
        return out;
    }

    // ---- listeners -----------------------------------------------------------------------------

    ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        Registration r = new Registration(path, listener);
        DocumentSnapshot first;
        long v;
        synchronized (lock) {
            registrations.add(r);
            first = new DocumentSnapshot(this, path, documents.get(path));
            v = version;
        }
        // The first snapshot arrives before addSnapshotListener returns; the real one delivers it
        // later, on the main thread.
        r.deliver(first, v);
        return r;
    }

    /** A document listener; it never sees a snapshot older than one it already had. */
    private final class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        private long delivered = -1;
        private volatile boolean removed;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        synchronized void deliver(DocumentSnapshot snapshot, long atVersion) {
            if (removed || atVersion <= delivered) return;
            delivered = atVersion;
            // The error argument is always null here; a real listener can be given one, such as
            // PERMISSION_DENIED.
            listener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            removed = true;
            registrations.remove(this);
        }
    }

    /** Path checks and splitting. */
    static final class Paths {
        private Paths() {}

        static String normalize(String path) {
            if (path == null || path.isEmpty()) throw new IllegalArgumentException("Path must not be empty");
            String p = path.replaceAll("^/+|/+$", "");
            for (String segment : p.split("/", -1)) {
                if (segment.isEmpty()) throw new IllegalArgumentException("Invalid path (empty segment): " + path);
            }
            return p;
        }

        static String collection(String path) {
            String p = normalize(path);
            if (p.split("/").length % 2 != 1) {
                throw new IllegalArgumentException("Invalid collection reference. Collection references "
                        + "must have an odd number of segments, but " + p + " has " + p.split("/").length);
            }
            return p;
        }

        static String document(String path) {
            String p = normalize(path);
            if (p.split("/").length % 2 != 0) {
                throw new IllegalArgumentException("Invalid document reference. Document references "
                        + "must have an even number of segments, but " + p + " has " + p.split("/").length);
            }
            return p;
        }

        static String[] field(String fieldPath) {
            String[] parts = fieldPath.split("\\.", -1);
            for (String part : parts) {
                if (part.isEmpty()) throw new IllegalArgumentException("Invalid field path: " + fieldPath);
            }
            return parts;
        }

        static Object valueAt(Map<String, Object> data, String fieldPath) {
            Object value = data;
            for (String part : field(fieldPath)) {
                if (!(value instanceof Map)) return null;
                value = ((Map<?, ?>) value).get(part);
            }
            return value;
        }

        static boolean hasValueAt(Map<String, Object> data, String fieldPath) {
            Object value = data;
            for (String part : field(fieldPath)) {
                if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return false;
                value = ((Map<?, ?>) value).get(part);
            }
            return true;
        }
    }
}
