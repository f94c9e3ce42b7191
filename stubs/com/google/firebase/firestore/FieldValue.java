// Stand-in for Firestore's write sentinels: the server time, or an array union, filled in on write.
package com.google.firebase.firestore;

import com.google.firebase.internal.ValueMapper;

import java.util.Arrays;
import java.util.List;

public class FieldValue implements ValueMapper.Sentinel {
    final List<Object> arrayUnion;

    private FieldValue(List<Object> arrayUnion) {
        this.arrayUnion = arrayUnion;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Arrays.asList(elements));
    }
}
