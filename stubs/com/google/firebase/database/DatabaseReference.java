// Stand-in for the Firebase Realtime Database (not served here): a location in the in-process
// tree; writes apply at once and report completion on the main thread, as after a server ack.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        Objects.requireNonNull(pathString, "Can't pass null for argument 'pathString' in child()");
        return new DatabaseReference(Repo.normalize(Repo.join(path, pathString)));
    }

    /** A child with a new key: 8 characters of time then 12 random ones, so keys sort by creation. */
    public DatabaseReference push() {
        char[] id = new char[20];
        synchronized (lastRandom) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now >>>= 6) id[i] = PUSH_CHARS.charAt((int) (now & 63));
            if (!sameTime) {
                for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
            } else {
                int i = 11;
                for (; i > 0 && lastRandom[i] == 63; i--) lastRandom[i] = 0;
                lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return child(new String(id));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap("", value));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> byPath = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            byPath.put(Repo.normalize(Objects.requireNonNull(e.getKey(), "Path can't be null")), e.getValue());
        }
        return write(byPath);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        // The listener always gets a null error here, while Firebase's client passes a
        // DatabaseError when the server refuses the write.
        updateChildren(update).addOnCompleteListener(task -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        // Unlike removeValue() and Firebase's client, this form does not refuse paths under .info.
        Repo.DB.update(path, Collections.singletonMap("", null), () -> listener.onComplete(null, this));
    }

    public void runTransaction(Transaction.Handler handler) {
        Repo.DB.transaction(this, handler);
    }

    private Task<Void> write(Map<String, Object> values) {
        if (path.startsWith(".info")) throw new DatabaseException("Invalid write location: /" + path);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Repo.DB.update(path, values, () -> source.setResult(null));
        return source.getTask();
    }
}
