// Stand-in for the Firebase Realtime Database (its server can't be had): one JSON-like tree kept in
// memory for the app's process; writes, multi-path updates, reads and value listeners work on it.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.internal.ValueMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Object app;
    private Object root;
    private final List<Listening> listeners = new ArrayList<>();
    /** Every write so far, oldest first, as "/path = value" (the host prints them). */
    public final List<String> writes = java.util.Collections.synchronizedList(new ArrayList<>());

    private static final class Listening {
        final DatabaseReference ref;
        final ValueEventListener listener;
        final boolean once;
        Object delivered = new Object();

        Listening(DatabaseReference ref, ValueEventListener listener, boolean once) {
            this.ref = ref;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase(Object app) {
        this.app = app;
    }

    /** One database for the running app process (under Robolectric: for each Application). */
    public static synchronized FirebaseDatabase getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // ---- the tree (paths are lists of keys) ----

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = childOf(node, key);
        }
        return ValueMapper.deepCopy(node);
    }

    /** Writes each path's value at once (null removes), then tells the listeners whose data changed. */
    void write(Map<List<String>, Object> updates) {
        synchronized (this) {
            // TIMESTAMP takes this device's clock at the write, where the real database uses the
            // server's time.
            long now = System.currentTimeMillis();
            // Entries are applied one after another, so of two overlapping paths the later one
            // wins; the real updateChildren rejects overlapping paths with a DatabaseException.
            for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
                Object value = resolve(ValueMapper.toPlain(e.getValue()), now);
                root = put(root, e.getKey(), 0, value);
                writes.add("/" + String.join("/", e.getKey()) + " = " + value);
            }
        }
        notifyListeners();
    }

    /**
     * onCancelled is never called here; the real client calls it when the read is denied.
     */
    synchronized void listen(DatabaseReference ref, ValueEventListener listener, boolean once) {
        listeners.add(new Listening(ref, listener, once));
        notifyListeners();
    }

    synchronized void stopListening(ValueEventListener listener) {
        listeners.removeIf(l -> l.listener == listener);
    }

    private synchronized void notifyListeners() {
        for (Listening l : new ArrayList<>(listeners)) {
            Object value = read(l.ref.path);
            if (!Objects.equals(value, l.delivered)) {
                l.delivered = value;
                if (l.once) {
                    listeners.remove(l);
                }
                DataSnapshot snapshot = new DataSnapshot(l.ref, value);
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean live;
                    synchronized (this) {
                        live = l.once || listeners.contains(l);
                    }
                    if (live) {
                        l.listener.onDataChange(snapshot);
                    }
                });
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Object childOf(Object node, String key) {
        if (node instanceof Map) {
            return ((Map<String, Object>) node).get(key);
        }
        if (node instanceof List && key.matches("\\d+")) {
            List<Object> list = (List<Object>) node;
            int index = Integer.parseInt(key);
            return index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return isEmpty(value) ? null : value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        } else if (node instanceof List) {
            List<Object> list = (List<Object>) node;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
        }
        String key = path.get(depth);
        Object child = put(map.get(key), path, depth + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    /** ServerValue.TIMESTAMP becomes the time of the write; empty maps and nulls are dropped. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object plain, long now) {
        if (ServerValue.TIMESTAMP.equals(plain)) {
            return now;
        }
        if (plain instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
                Object v = resolve(e.getValue(), now);
                if (!isEmpty(v)) {
                    map.put(e.getKey(), v);
                }
            }
            return map;
        }
        if (plain instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) plain) {
                list.add(resolve(o, now));
            }
            return list;
        }
        return plain;
    }
}
