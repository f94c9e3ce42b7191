/*
 * Holds one stored row of the location table: a primary key pid, a creation time in milliseconds,
 * a mutable integer status, the session id and the event as a JSON string. Construction rejects
 * blank strings, and equality and hashing cover all five fields, including status.
 */
package com.evridex.personal_safety.rts.tracking.uploader.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Row of the `location` table.
 */
public final class Location {
    private final String pid;
    private final long createdAt;
    private int status;
    private final String sessionId;
    private final String eventJson;

    public Location(String pid, long createdAt, int status, String sessionId, String eventJson) {
        // Null checks run first. The blank checks below throw IllegalArgumentException after the
        // fields are set, so no instance is returned for a blank eventJson, pid or sessionId,
        // checked in that order.
        Intrinsics.checkNotNullParameter(pid, "pid");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(eventJson, "eventJson");
        this.pid = pid;
        this.createdAt = createdAt;
        this.status = status;
        this.sessionId = sessionId;
        this.eventJson = eventJson;
        if (StringsKt.isBlank(eventJson)) {
            throw new IllegalArgumentException("'eventJson' can not be blank");
        }
        if (StringsKt.isBlank(pid)) {
            throw new IllegalArgumentException("'pid' can not be blank");
        }
        if (StringsKt.isBlank(sessionId)) {
            throw new IllegalArgumentException("'sessionId' can not be blank");
        }
    }

    public Location(String pid, long createdAt, int status, String sessionId, String eventJson, int mask, DefaultConstructorMarker marker) {
        // Only bit 2 of mask is read: when it is set, createdAt becomes System.currentTimeMillis()
        // and the given value is ignored, so mask 2 with createdAt 0 still gets the current time.
        // Every other argument is passed through unchanged.
        this(pid, (mask & 2) != 0 ? System.currentTimeMillis() : createdAt, status, sessionId, eventJson);
    }

    public final String getEventJson() {
        return eventJson;
    }

    public final String getPid() {
        return pid;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final int getStatus() {
        return status;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location location = (Location) o;
        if (!Intrinsics.areEqual(pid, location.pid)) {
            return false;
        }
        if (createdAt != location.createdAt) {
            return false;
        }
        if (status != location.status) {
            return false;
        }
        if (!Intrinsics.areEqual(sessionId, location.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(eventJson, location.eventJson)) {
            return false;
        }
        return true;
    }

    /**
     * Status is the only mutable field. Because equals and hashCode include it, changing it on an
     * instance held in a HashSet or used as a HashMap key leaves that instance in the wrong
     * bucket.
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order as equals, so equal rows give
        // equal hashes.
        return (((pid.hashCode() * 31 + Long.hashCode(createdAt)) * 31 + status) * 31 + sessionId.hashCode()) * 31
                + eventJson.hashCode();
    }

    @Override
    public String toString() {
        // createdAt is printed as _createdAt, the name of its column in the table.
        return "Location(pid=" + pid + ", _createdAt=" + createdAt + ", status=" + status + ", sessionId=" + sessionId
                + ", eventJson=" + eventJson + ")";
    }
}
