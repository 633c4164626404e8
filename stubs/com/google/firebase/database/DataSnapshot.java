// Stand-in for the Firebase Realtime Database (not served here): a fixed copy of the data at a
// location (or a query's result), children listed in key order or in the query's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final Comparator<Map.Entry<String, Object>> order; // null = key order

    DataSnapshot(DatabaseReference ref, Object node, Comparator<Map.Entry<String, Object>> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * Maps keyed 0, 1, 2… stay HashMaps here, while Firebase's getValue() gives them as a List.
     */
    public Object getValue() {
        return Mapper.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.getAt(node, Repo.normalize(path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) entries.add(Map.entry((String) e.getKey(), e.getValue()));
        }
        if (order != null) entries.sort(order);
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        return out;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
