// Stand-in for Cloud Firestore's com.google.firebase.firestore.Query: the documents of one collection,
// or of every collection with one id (collectionGroup), filtered by field equality, in path order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    /** The collection queried, or null for a collection group. */
    final String collectionPath;
    /** The collection id of a collection group. */
    final String collectionId;
    final List<Object[]> equalities;
    final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, String collectionId,
          List<Object[]> equalities, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionId = collectionId;
        this.equalities = equalities;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        FirebaseFirestore.Paths.field(field);
        List<Object[]> more = new ArrayList<>(equalities);
        more.add(new Object[] {field, ObjectMapping.encode(value)});
        return new Query(firestore, collectionPath, collectionId, more, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit must be positive");
        return new Query(firestore, collectionPath, collectionId, equalities, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.query(this)));
    }

    boolean matches(String documentPath, Map<String, Object> data) {
        int slash = documentPath.lastIndexOf('/');
        String parent = documentPath.substring(0, slash);
        if (collectionPath != null ? !parent.equals(collectionPath)
                : !parent.substring(parent.lastIndexOf('/') + 1).equals(collectionId)) {
            return false;
        }
        for (Object[] equality : equalities) {
            String field = (String) equality[0];
            if (!FirebaseFirestore.Paths.hasValueAt(data, field)) return false;
            if (!sameValue(FirebaseFirestore.Paths.valueAt(data, field), equality[1])) return false;
        }
        return true;
    }

    private static boolean sameValue(Object stored, Object wanted) {
        // NaN never matches here, unlike Firestore, where whereEqualTo with NaN finds fields
        // holding NaN.
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return stored == null ? wanted == null : stored.equals(wanted);
    }
}
