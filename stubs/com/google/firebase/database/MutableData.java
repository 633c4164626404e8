// Stand-in for the Firebase Realtime Database (not served here): the data a transaction works on;
// children share the transaction's copy, so child(...).setValue changes what is committed.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;

public class MutableData {
    final Object[] root; // root[0]: the transaction's value at its location
    private final String path; // relative to that location

    MutableData(Object[] root, String path) {
        this.root = root;
        this.path = path;
    }

    public Object getValue() {
        return Mapper.plain(Repo.getAt(root[0], path));
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(Repo.getAt(root[0], path), valueType);
    }

    public void setValue(Object value) throws DatabaseException {
        Object node = Mapper.toNode(value, Repo.getAt(root[0], path), System.currentTimeMillis());
        root[0] = Repo.setAt(root[0], path, node);
    }

    public boolean hasChild(String path) {
        return child(path).getValue() != null;
    }

    public long getChildrenCount() {
        Object node = Repo.getAt(root[0], path);
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public MutableData child(String path) {
        Objects.requireNonNull(path, "Can't pass null for argument 'path' in child()");
        return new MutableData(root, Repo.normalize(Repo.join(this.path, path)));
    }
}
