// Stand-in for Cloud Firestore (its server can't be had): documents kept in memory for the app's
// process, by path; writes with server timestamps and array unions, reads and snapshot listeners.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.firebase.internal.ValueMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Object app;
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore(Object app) {
        this.app = app;
    }

    /** One store for the running app process (under Robolectric: for each Application). */
    public static synchronized FirebaseFirestore getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
        }
        return instance;
    }

    /**
     * Takes any path; the real method throws IllegalArgumentException for a path with an even
     * number of segments.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot read(DocumentReference ref) {
        return new DocumentSnapshot(ref, (Map<String, Object>) ValueMapper.deepCopy(documents.get(ref.getPath())));
    }

    /** Replaces the document (merge false) or sets the given dotted field paths in it (update). */
    @SuppressWarnings("unchecked")
    synchronized void write(DocumentReference ref, Map<String, Object> data, boolean update)
            throws FirebaseFirestoreException {
        Map<String, Object> old = documents.get(ref.getPath());
        if (update && old == null) {
            throw new FirebaseFirestoreException("No document to update: " + ref.getPath(),
                    FirebaseFirestoreException.Code.NOT_FOUND);
        }
        // Server timestamps take this device's clock and show in snapshots at once; by default the
        // real client shows them as null until the server has written them.
        Timestamp now = Timestamp.now();
        Map<String, Object> doc;
        if (update) {
            doc = (Map<String, Object>) ValueMapper.deepCopy(old);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String[] fieldPath = e.getKey().split("\\.");
                Map<String, Object> parent = doc;
                for (int i = 0; i < fieldPath.length - 1; i++) {
                    Object child = parent.get(fieldPath[i]);
                    if (!(child instanceof Map)) {
                        child = new LinkedHashMap<String, Object>();
                        parent.put(fieldPath[i], child);
                    }
                    parent = (Map<String, Object>) child;
                }
                String field = fieldPath[fieldPath.length - 1];
                parent.put(field, resolve(ValueMapper.toPlain(e.getValue()), parent.get(field), now));
            }
        } else {
            doc = (Map<String, Object>) resolve(ValueMapper.toPlain(data), null, now);
        }
        documents.put(ref.getPath(), doc);
        for (EventListener<DocumentSnapshot> listener : listeners.getOrDefault(ref.getPath(), new ArrayList<>())) {
            deliver(ref, listener);
        }
    }

    synchronized ListenerRegistration listen(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
        listeners.computeIfAbsent(ref.getPath(), k -> new ArrayList<>()).add(listener);
        deliver(ref, listener);
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.get(ref.getPath()).remove(listener);
            }
        };
    }

    private void deliver(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = read(ref);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean live;
            synchronized (this) {
                live = listeners.get(ref.getPath()).contains(listener);
            }
            if (live) {
                // The error is always null here; the real store passes an exception with a null
                // value when the listen fails, as on PERMISSION_DENIED.
                listener.onEvent(snapshot, null);
            }
        });
    }

    /** Server timestamps become the time of the write; an array union adds the missing elements. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object plain, Object current, Timestamp now) {
        if (plain instanceof FieldValue) {
            FieldValue fieldValue = (FieldValue) plain;
            if (fieldValue.arrayUnion == null) {
                return now;
            }
            List<Object> list = current instanceof List ? new ArrayList<>((List<Object>) current) : new ArrayList<>();
            for (Object element : (List<Object>) ValueMapper.toPlain(fieldValue.arrayUnion)) {
                if (!list.contains(element)) {
                    list.add(element);
                }
            }
            return list;
        }
        if (plain instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
                map.put(e.getKey(), resolve(e.getValue(), null, now));
            }
            return map;
        }
        if (plain instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) plain) {
                list.add(resolve(o, null, now));
            }
            return list;
        }
        return plain;
    }
}
