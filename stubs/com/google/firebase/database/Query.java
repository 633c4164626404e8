// Stand-in for the Firebase Realtime Database (not served here): a location plus an optional
// orderByChild index and equalTo filter, read from and listened to in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final String path;
    private final String orderBy;   // child path to order by; null = key order
    private final boolean filtered; // equalTo was called
    private final Object equal;     // the equalTo value, as a tree node

    Query(String path, String orderBy, boolean filtered, Object equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equal = equal;
    }

    public Query orderByChild(String childPath) {
        if (orderBy != null) throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        Objects.requireNonNull(childPath, "Key can't be null");
        String p = Repo.normalize(childPath);
        if (p.isEmpty() || p.startsWith(".info")) {
            throw new DatabaseException("Invalid path: " + childPath + ". Use orderByKey/orderByValue instead");
        }
        return new Query(path, p, filtered, equal);
    }

    public Query equalTo(String value) {
        return filter(value);
    }

    public Query equalTo(double value) {
        return filter(value == Math.rint(value) && Math.abs(value) < 9.2e18 ? (Object) (long) value : value);
    }

    private Query filter(Object value) {
        if (filtered) throw new IllegalArgumentException("Query: Filter already set");
        if (orderBy == null) throw new IllegalArgumentException("equalTo needs orderByChild in this stand-in");
        return new Query(path, orderBy, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.DB.listen(this, Objects.requireNonNull(listener, "listener must not be null"), false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.DB.listen(this, Objects.requireNonNull(listener, "listener must not be null"), true, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.DB.listen(this, Objects.requireNonNull(listener, "listener must not be null"), false, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.DB.unlisten(this, Objects.requireNonNull(listener, "listener must not be null"), false);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.DB.unlisten(this, Objects.requireNonNull(listener, "listener must not be null"), true);
    }

    /** Reads the current value once; the task completes on the main thread. */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        // The value comes straight from the in-process tree, while Firebase's get() asks the
        // server and may fall back to its cache.
        DataSnapshot snap = new DataSnapshot(getRef(), view(Repo.DB.read(path)), order());
        Repo.post(() -> source.setResult(snap));
        return source.getTask();
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // ---- used by Repo and DataSnapshot ----

    boolean isDefault() {
        return orderBy == null && !filtered;
    }

    boolean sameSpec(Query q) {
        return Objects.equals(orderBy, q.orderBy) && filtered == q.filtered && Objects.equals(equal, q.equal);
    }

    /** The part of the node this query selects: children matching equalTo, or the whole node. */
    Object view(Object node) {
        if (!filtered) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> out = new TreeMap<>(Repo.KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            if (compareValues(index(e.getValue()), equal) == 0) out.put((String) e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    /** Order of children in snapshots from this query; null means key order. */
    Comparator<Map.Entry<String, Object>> order() {
        if (orderBy == null) return null;
        return (a, b) -> {
            int c = compareValues(index(a.getValue()), index(b.getValue()));
            return c != 0 ? c : Repo.KEYS.compare(a.getKey(), b.getKey());
        };
    }

    List<Map.Entry<String, Object>> sortedChildren(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (!(node instanceof Map)) return list;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            list.add(Map.entry((String) e.getKey(), e.getValue()));
        }
        if (orderBy != null) list.sort(order());
        return list;
    }

    boolean indexValueChanged(Object before, Object after) {
        return orderBy != null && compareValues(index(before), index(after)) != 0;
    }

    private Object index(Object child) {
        return Repo.getAt(child, orderBy);
    }

    /** Firebase's order of values: missing, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
