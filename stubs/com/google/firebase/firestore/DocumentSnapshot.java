// Stand-in for a Firestore document snapshot: a copy of the document's fields when it was read.
package com.google.firebase.firestore;

import com.google.firebase.internal.ValueMapper;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public String getId() {
        return ref.getId();
    }

    public DocumentReference getReference() {
        return ref;
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields (Timestamps, Longs, Doubles, Strings, Booleans, Maps, Lists), or null if none. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) ValueMapper.deepCopy(data);
    }

    public Object get(String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return ValueMapper.deepCopy(value);
    }

    /** The document as the given model class (fields by name), or null if it doesn't exist. */
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : (T) ValueMapper.fromPlain(data, valueType);
    }
}
