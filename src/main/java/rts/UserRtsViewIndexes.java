/*
 * Holds one user's view indexes, mapping each key to an RtsViewIndexState, with equality and
 * hashing over both the user id and the map. fromStrings builds an instance from raw stored
 * strings by resolving every value through RtsViewIndexState.fromValue.
 */
package rts;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserRtsViewIndexes {
    public static final Companion Companion = new Companion();

    private final String userId;
    private final Map<String, RtsViewIndexState> indexes;

    public UserRtsViewIndexes(String userId, Map<String, ? extends RtsViewIndexState> indexes) {
        this.userId = userId;
        // The map is stored as passed, not copied, so later changes to the caller's map show
        // through getIndexes; the cast only drops the wildcard.
        this.indexes = (Map<String, RtsViewIndexState>)indexes;
    }

    public final Map<String, RtsViewIndexState> getIndexes() {
        return this.indexes;
    }

    public static final class Companion {
        private Companion() {}

        @NotNull
        public final UserRtsViewIndexes fromStrings(@NotNull Map<String, String> map, @NotNull String userId) {
            // The map is sized from the input without the floor of 16 used elsewhere; for example,
            // three entries give a capacity of 5.
            final Map<String, RtsViewIndexState> r = new LinkedHashMap<>(MapsKt.mapCapacity(map.size()));

            for (Map.Entry<String, String> i : map.entrySet()) {
                // Every key is kept even when its string is unrecognised. Such keys map to
                // Unknown, and each one triggers a report and a log entry.
                r.put(i.getKey(), RtsViewIndexState.Companion.fromValue(i.getValue()));
            }

            return new UserRtsViewIndexes(userId, r);
        }
    }

    /**
     * Companion.fromStrings for Kotlin callers, to whom the nested class Companion hides the
     * static field of the same name.
     */
    @NotNull
    public static UserRtsViewIndexes fromStrings(@NotNull Map<String, String> map, @NotNull String userId) {
        return Companion.fromStrings(map, userId);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof UserRtsViewIndexes)) {
            return false;
        } else {
            UserRtsViewIndexes other = (UserRtsViewIndexes) o;
            if (!Intrinsics.areEqual(this.userId, other.userId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.indexes, other.indexes)) {
                return false;
            } else {
                return true;
            }
        }

    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal instances hash alike.
        return this.userId.hashCode() * 31 + this.indexes.hashCode();
    }

    @Override
    public String toString() {
        return "UserRtsViewIndexes(userId=" + this.userId + ", indexes=" + this.indexes + ')';
    }
}
