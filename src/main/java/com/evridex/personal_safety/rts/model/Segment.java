/*
 * Represents a stored segment of timed events, plus the payloads used to write one. Reading goes
 * through the getters, and getLastEvent picks the entry whose key sorts last from a lazily built
 * sorted copy of events. Writing goes through the static Companion factory. buildStartPayload
 * creates the whole document with client and server start times, buildEventsPayload adds or
 * replaces single events by dotted field path, and buildEndPayload sets only the closing times.
 * Each payload is finally passed to ClientMetadata.addClientMetadata under the key "_client".
 */
package com.evridex.personal_safety.rts.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evridex.core.firebase.DocIdSetter;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import rts.EventMapper;

/**
 * One RTS “segment” document in Firestore.
 */
@Keep
public final class Segment implements DocIdSetter {

    // ---------------- Constants ----------------
    private static final String PROP_SCHEMA_VERSION = "_ver";
    /**
     * Written into the "_ver" field of every start payload built by the factory.
     */
    private static final int SCHEMA_VERSION = 2;

    // ---------------- Factory ----------------
    /** Static-like access for Segment.Companion.xxx() */
    public static final SegmentFactory Companion = new SegmentFactory(null);

    // ---------------- Fields ----------------
    @NonNull private String docId;
    private final String ownerId;
    private final String sessionId;
    private final List<String> allowed_vc;
    /**
     * Keyed by event id; may be null, which the sorted view below and getLastEvent turn into an
     * empty or null result rather than an exception.
     */
    private final Map<String, Event> events;

    /**
     * start and end hold the client-side times, while _startAt and _endAt hold the server-assigned
     * times written alongside them.
     */
    private final Timestamp start;
    private final Timestamp end;
    private final @Nullable Timestamp _startAt;
    private final @Nullable Timestamp _endAt;
    private final @Nullable Integer _ver;
    private final @Nullable ClientMetadata _client;

    // Events sorted by key, computed on first use
    private final Lazy orderedEventsDelegate = LazyKt.lazy(
            new Function0<SortedMap<String, Event>>() {
                @Override
                public final SortedMap<String, Event> invoke() {
                    Map<String, Event> events = getEvents();
                    // A null events map gives an empty sorted map rather than null.
                    return events != null
                            ? (SortedMap) MapsKt.toSortedMap(events)
                            : MapsKt.sortedMapOf();
                }
            });

    public Segment() {
        // Mask 2047 sets all eleven low bits (1+2+...+1024), so every argument falls back to its
        // default: docId becomes "" and every other field null.
        this(null, null, null, null, null, null, null, null, null, null, null, 2047, null);
    }

    public Segment(@NonNull String docId, String ownerId, String sessionId, List<String> allowed_vc,
                   Map<String, Event> events, Timestamp start, Timestamp end,
                   @Nullable Timestamp _startAt, @Nullable Timestamp _endAt,
                   @Nullable Integer _ver, @Nullable ClientMetadata _client) {
        Intrinsics.checkNotNullParameter(docId, "docId");
        this.docId = docId;
        this.ownerId = ownerId;
        this.sessionId = sessionId;
        this.allowed_vc = allowed_vc;
        this.events = events;
        this.start = start;
        this.end = end;
        this._startAt = _startAt;
        this._endAt = _endAt;
        this._ver = _ver;
        this._client = _client;
    }

    public Segment(String docId, String ownerId, String sessionId, List allowedVc, Map events,
                   Timestamp start, Timestamp end, Timestamp startAt, Timestamp endAt, Integer ver,
                   ClientMetadata client, int mask, DefaultConstructorMarker marker) {
        // Each bit of mask replaces one argument with its default, in parameter order: bit 1 sets
        // docId to "", bit 2 sets ownerId to null, and so on up to bit 1024 for client. For
        // example mask 5 (1+4) resets docId and sessionId and keeps the rest.
        this((mask & 1) != 0 ? "" : docId, (mask & 2) != 0 ? null : ownerId, (mask & 4) != 0 ? null : sessionId,
                (mask & 8) != 0 ? null : allowedVc, (mask & 16) != 0 ? null : events, (mask & 32) != 0 ? null : start,
                (mask & 64) != 0 ? null : end, (mask & 128) != 0 ? null : startAt, (mask & 256) != 0 ? null : endAt,
                (mask & 512) != 0 ? null : ver, (mask & 1024) != 0 ? null : client);
    }

    // ---------------- Convenience ----------------

    /** Milliseconds since epoch for start (or null if unknown). */
    public final Long getStartMs() {
        // Null when start is missing; otherwise Timestamp.toDate().getTime() gives epoch
        // milliseconds, dropping any sub-millisecond nanoseconds.
        Timestamp start = this.start;
        if (start != null) {
            Date date = start.toDate();
            if (date != null) {
                return date.getTime();
            }
        }

        return null;
    }

    /** Milliseconds since epoch for end (or null if unknown). */
    public final Long getEndMs() {
        // Same conversion as getStartMs, applied to end; for a segment written by
        // buildStartPayload and not yet closed this yields 0, from the Timestamp(0, 0)
        // placeholder.
        Timestamp end = this.end;
        if (end != null) {
            Date date = end.toDate();
            if (date != null) {
                return date.getTime();
            }
        }

        return null;
    }

    private final SortedMap<String, Event> getOrderedEvents() {
        return (SortedMap<String, Event>) this.orderedEventsDelegate.getValue();
    }

    /** Returns a pair(eventId, Event) taken from the key-ordered events, or null if there are none. */
    @Nullable()
    public final Pair<String, Event> getLastEvent() {
        // Entries of a sorted map iterate in ascending key order, so the last entry has the
        // greatest key; with keys "a1" and "b0" the result is ("b0", event).
        Set<Map.Entry<String, Event>> entries = this.getOrderedEvents().entrySet();
        Intrinsics.checkNotNullExpressionValue(entries,
                "this.orderedEvents.entries");
        Map.Entry entry = (Map.Entry) CollectionsKt.lastOrNull(entries);
        // An empty or null events map leaves no entry, so the result is null.
        return entry != null ? new Pair(entry.getKey(), entry.getValue()) : null;
    }

    public final List<String> getAllowed_vc() {
        return allowed_vc;
    }

    public final Timestamp getEnd() {
        return end;
    }

    public final Map<String, Event> getEvents() {
        return events;
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final Timestamp getStart() {
        return start;
    }

    public final ClientMetadata get_client() {
        return _client;
    }

    public final Timestamp get_endAt() {
        return _endAt;
    }

    public final Timestamp get_startAt() {
        return _startAt;
    }

    public final Integer get_ver() {
        return _ver;
    }

    @NonNull
    public String getDocId() {
        return docId;
    }

    @Override
    public void setDocId(@NonNull String docId) {
        Intrinsics.checkNotNullParameter(docId, "<set-?>");
        this.docId = docId;
    }

    public static final class SegmentFactory {
        /**
         * Build the payload for starting a new segment.
         * Sets start and server _startAt times and initializes end to Timestamp(0,0).
         */
        @NonNull
        public final Map<String, Object> buildStartPayload(
                @NonNull String sessionId,
                @NonNull String ownerId,
                @Nullable List<String> allowedVc,
                @NonNull Map<String, Event> events) {
            Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            Intrinsics.checkNotNullParameter(ownerId, "ownerId");
            Intrinsics.checkNotNullParameter(events, "events");

            // start uses the device clock, while _startAt is the FieldValue.serverTimestamp()
            // sentinel that Firestore replaces with the server time when the write is applied. end
            // is set to Timestamp(0, 0), the Unix epoch, until buildEndPayload overwrites it, and
            // a null allowedVc is stored as an empty list.
            return (Map) ClientMetadata.Companion.addClientMetadata(
                    MapsKt.mapOf(
                            TuplesKt.to("_ver", SCHEMA_VERSION),
                            TuplesKt.to("sessionId", sessionId),
                            TuplesKt.to("ownerId", ownerId),
                            TuplesKt.to("allowed_vc", allowedVc != null ? allowedVc : (List) CollectionsKt.emptyList()),
                            TuplesKt.to("events", mapEventsToMap(events)),
                            TuplesKt.to("start", Timestamp.now()),
                            TuplesKt.to("_startAt", FieldValue.serverTimestamp()),
                            TuplesKt.to("end", new Timestamp(0L, 0)
                            )), "_client");
        }

        /**
         *  Build the payload to close a segment (end time + server _endAt).
         */
        @NonNull
        public final Map<String, Object> buildEndPayload() {
            // Holds only end and _endAt, so it suits an update or merge on an existing document;
            // written with a plain set it would replace the document's other fields.
            return (Map) ClientMetadata.Companion.addClientMetadata(
                    (Map)
                            MapsKt.mapOf(
                                    TuplesKt.to("end", Timestamp.now()),
                                    TuplesKt.to("_endAt", FieldValue.serverTimestamp())), "_client");
        }

        /**
         * Build a payload that merges/sets a subset of events under the same segment doc.
         * Uses dotted paths like "events.<eventId>".
         */
        @NonNull
        public final Map<String, Object> buildEventsPayload(@NonNull Map<String, Event> events) {
            Intrinsics.checkNotNullParameter(events, "events");
            Iterable<Map.Entry<String, Event>> entries = events.entrySet();
            // Sizes the map for the number of entries but never below 16; for three events
            // mapCapacity gives a value below 16, so 16 is used.
            int capacity = RangesKt.coerceAtLeast(
                    MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16);
            Map<String, Object> result = new LinkedHashMap<>(capacity);
            for (Map.Entry<String, Event> entry : entries) {
                // Each key becomes a dotted path, so event id "e1" is written as "events.e1". When
                // this is applied through an update, Firestore treats the dot as nesting and
                // changes only that event, leaving the other entries of events in place.
                Pair<String, Object> pair = TuplesKt.to("events." + entry.getKey(),
                        EventMapper.eventToMap(entry.getValue()));
                result.put(pair.getFirst(), pair.getSecond());
            }
            return (Map) ClientMetadata.Companion.addClientMetadata(result, "_client");
        }

        @NonNull
        private Map<String, Object> mapEventsToMap(@NonNull Map<String, Event> events) {
            // LinkedHashMap keeps the iteration order of the given map, and each Event is
            // converted to its stored form with EventMapper.eventToMap.
            Map<String, Object> result = new LinkedHashMap<>(MapsKt.mapCapacity(events.size()));
            for (Map.Entry<String, Event> entry : events.entrySet()) {
                result.put(entry.getKey(), EventMapper.eventToMap(entry.getValue()));
            }
            return result;
        }

        private SegmentFactory() {
        }

        public SegmentFactory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
