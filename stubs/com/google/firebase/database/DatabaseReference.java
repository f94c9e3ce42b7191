// Stand-in for a Realtime Database location: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    /** A new child with a unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            key.insert(0, PUSH_CHARS.charAt((int) (time % 64)));
            time /= 64;
        }
        // A fresh random suffix is drawn each time. The real client instead increments the
        // previous suffix within one millisecond, so here keys pushed in the same millisecond need
        // not sort in push order.
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return child(key.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Each key is a path under this location; all are written at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            updates.put(join(path, e.getKey()), e.getValue());
        }
        database.write(updates);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(this, database.read(path)));
    }

    /** Called with the data now and again each time it changes, on the main thread. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.stopListening(listener);
    }

    @Override
    public String toString() {
        // Only the path, as /a/b; the real method gives the location's full URL.
        return "/" + String.join("/", path);
    }

    private static List<String> join(List<String> base, String pathString) {
        List<String> joined = new ArrayList<>(base);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                joined.add(key);
            }
        }
        return joined;
    }
}
