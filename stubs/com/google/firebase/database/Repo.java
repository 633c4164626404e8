// Stand-in for the Firebase Realtime Database (not served here): the one in-process tree and its
// listeners. Nodes are never changed once built (writes copy the path), so snapshots stay fixed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {
    static final Repo DB = new Repo();

    /** Integer-like keys first, numerically; then other keys as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    /**
     * Only serverTimeOffset exists under .info, fixed at 0, so .info/connected reads as null here,
     * while Firebase reports it true while online.
     */
    private static final Map<String, Object> INFO = Collections.singletonMap("serverTimeOffset", 0L);

    private Object root;
    private final List<Registration> regs = new ArrayList<>();

    static final class Registration {
        final Query query;
        final Object listener; // ValueEventListener, or ChildEventListener when child
        final boolean once, child; // the kind is the add method's: FirebaseUI's listeners are both
        volatile boolean active = true;
        Object last;

        Registration(Query query, Object listener, boolean once, boolean child) {
            this.query = query;
            this.listener = listener;
            this.once = once;
            this.child = child;
        }
    }

    // ---- paths and nodes ----

    private static Integer asInt(String s) {
        int n = s.length(), i = s.startsWith("-") ? 1 : 0;
        if (n == i || n - i > 10 || (s.charAt(i) == '0' && n > i + 1) || (i == 1 && s.charAt(1) == '0')) return null;
        for (int j = i; j < n; j++) if (s.charAt(j) < '0' || s.charAt(j) > '9') return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static boolean validKey(String key) {
        if (key.isEmpty()) return false;
        for (char ch : key.toCharArray()) if (".#$[]/".indexOf(ch) >= 0 || ch < 32 || ch == 127) return false;
        return true;
    }

    /** "a//b/" -> "a/b"; throws on keys Firebase refuses (".info" is allowed at the root). */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (!validKey(seg) && !(sb.length() == 0 && seg.equals(".info"))) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    static String join(String parent, String child) {
        return parent.isEmpty() ? child : child.isEmpty() ? parent : parent + "/" + child;
    }

    static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    static Object getAt(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String seg : path.split("/")) node = childOf(node, seg);
        return node;
    }

    private static Object setAt(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        Object child = setAt(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) copy.remove(segs[i]);
        else copy.put(segs[i], child);
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    static Object setAt(Object node, String path, Object value) {
        return setAt(node, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
    }

    // ---- reads and writes ----

    synchronized Object read(String path) {
        if (path.equals(".info") || path.startsWith(".info/")) return getAt(INFO, path.substring(5).replaceFirst("^/", ""));
        return getAt(root, path);
    }

    /** Applies values keyed by path under base as one atomic write, then raises events once. */
    synchronized void update(String base, Map<String, Object> values, Runnable done) {
        List<String> paths = new ArrayList<>(values.keySet());
        Collections.sort(paths);
        for (int i = 1; i < paths.size(); i++) {
            String a = paths.get(i - 1), b = paths.get(i);
            if (a.isEmpty() || b.startsWith(a + "/")) {
                throw new DatabaseException("Path '" + a + "' is an ancestor of '" + b + "' in an update.");
            }
        }
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new HashMap<>();
        for (String p : paths) nodes.put(p, Mapper.toNode(values.get(p), getAt(root, join(base, p)), now));
        Object next = root;
        for (String p : paths) next = setAt(next, join(base, p), nodes.get(p));
        commit(next);
        post(done);
    }

    synchronized void transaction(DatabaseReference ref, Transaction.Handler handler) {
        // doTransaction runs just once here, on the caller's thread and under this lock, with the
        // stored value; Firebase may first call it with cached or null data and runs it again
        // whenever the server's value differs.
        Object current = getAt(root, ref.path);
        MutableData data = new MutableData(new Object[] {current}, "");
        Transaction.Result result;
        try {
            result = handler.doTransaction(data);
            if (result == null) throw new NullPointerException("Transaction returned null as result");
        } catch (Throwable t) {
            DatabaseError error = new DatabaseError(
                    "User code called from the Firebase Database runloop threw an exception:", t.toString());
            post(() -> handler.onComplete(error, false, null));
            return;
        }
        if (!result.success) {
            post(() -> handler.onComplete(null, false, new DataSnapshot(ref, current, null)));
            return;
        }
        Object next = result.data.root[0];
        commit(setAt(root, ref.path, next));
        post(() -> handler.onComplete(null, true, new DataSnapshot(ref, next, null)));
    }

    /** Test support: empties the tree and forgets every listener, so none fires again. */
    synchronized void clear() {
        for (Registration r : regs) r.active = false;
        regs.clear();
        root = null;
    }

    // ---- listeners ----

    synchronized void listen(Query query, Object listener, boolean once, boolean child) {
        Registration reg = new Registration(query, listener, once, child);
        reg.last = query.view(read(query.path));
        regs.add(reg);
        Object view = reg.last;
        if (!child) {
            post(() -> {
                if (!reg.active) return;
                if (once) unregister(reg);
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.getRef(), view, query.order()));
            });
        } else {
            List<Runnable> events = new ArrayList<>();
            childEvents(reg, null, view, events);
            post(() -> events.forEach(Runnable::run));
        }
    }

    private synchronized void unregister(Registration reg) {
        reg.active = false;
        regs.remove(reg);
    }

    /** A plain location's removal also ends the listener's registrations on queries at that path. */
    synchronized void unlisten(Query query, Object listener, boolean child) {
        for (Registration r : new ArrayList<>(regs)) {
            if (r.listener == listener && r.child == child && r.query.path.equals(query.path)
                    && (query.isDefault() || r.query.sameSpec(query))) {
                unregister(r);
            }
        }
    }

    private void commit(Object next) {
        root = next;
        List<Runnable> childEvents = new ArrayList<>(), valueEvents = new ArrayList<>();
        for (Registration reg : regs) {
            if (reg.once) continue;
            Object view = reg.query.view(read(reg.query.path));
            if (Objects.equals(view, reg.last)) continue;
            if (!reg.child) {
                DataSnapshot snap = new DataSnapshot(reg.query.getRef(), view, reg.query.order());
                valueEvents.add(() -> {
                    if (reg.active) ((ValueEventListener) reg.listener).onDataChange(snap);
                });
            } else {
                childEvents(reg, reg.last, view, childEvents);
            }
            reg.last = view;
        }
        // Child events are raised before value events for the same change, as Firebase does.
        for (Runnable r : childEvents) post(r);
        for (Runnable r : valueEvents) post(r);
    }

    /** Removed, added, moved, then changed events, each carrying the previous sibling's key. */
    private static void childEvents(Registration reg, Object before, Object after, List<Runnable> out) {
        ChildEventListener l = (ChildEventListener) reg.listener;
        Query q = reg.query;
        DatabaseReference ref = q.getRef();
        List<Map.Entry<String, Object>> oldList = q.sortedChildren(before), newList = q.sortedChildren(after);
        Map<String, String> prev = new HashMap<>();
        String p = null;
        for (Map.Entry<String, Object> e : newList) {
            prev.put(e.getKey(), p);
            p = e.getKey();
        }
        for (Map.Entry<String, Object> e : oldList) {
            if (childOf(after, e.getKey()) != null) continue;
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
            out.add(() -> { if (reg.active) l.onChildRemoved(s); });
        }
        List<Runnable> moved = new ArrayList<>(), changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : newList) {
            String key = e.getKey(), prevKey = prev.get(key);
            Object old = childOf(before, key);
            DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue(), null);
            if (old == null) {
                out.add(() -> { if (reg.active) l.onChildAdded(s, prevKey); });
            } else if (!old.equals(e.getValue())) {
                if (q.indexValueChanged(old, e.getValue())) {
                    moved.add(() -> { if (reg.active) l.onChildMoved(s, prevKey); });
                }
                changed.add(() -> { if (reg.active) l.onChildChanged(s, prevKey); });
            }
        }
        out.addAll(moved);
        out.addAll(changed);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
