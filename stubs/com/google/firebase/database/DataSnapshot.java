// Stand-in for a Realtime Database snapshot: a copy of the data at one location when it was read.
package com.google.firebase.database;

import com.google.firebase.internal.ValueMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The plain value: a Map, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return ValueMapper.deepCopy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.fromPlain(value, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        return (T) ValueMapper.fromPlain(value, t.type());
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        Object node = value;
        for (String key : child.path.subList(ref.path.size(), child.path.size())) {
            node = FirebaseDatabase.childOf(node, key);
        }
        return new DataSnapshot(child, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Children come in the map's own iteration order; Firebase's snapshot gives them in key
        // order (numeric keys first) unless a query orders them otherwise.
        if (value instanceof Map) {
            for (String key : ((Map<String, ?>) value).keySet()) {
                children.add(child(key));
            }
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                children.add(child(String.valueOf(i)));
            }
        }
        return children;
    }
}
