/*
 * Flattens an Event, and its LocationInfo nested under "loc", into string-keyed maps, leaving out
 * every key whose value is null. Both methods follow the same steps. Each builds a fixed-key map
 * with Kotlin's mapOf, which keeps insertion order, collects the non-null entries, and copies them
 * into a LinkedHashMap, so the surviving keys keep the order listed.
 */
package rts;

import com.evridex.personal_safety.rts.model.Event;
import com.evridex.personal_safety.rts.model.LocationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class EventMapper {
    @NotNull
    static public Map<String,Object> eventToMap(@NotNull Event e) {
        // A null location becomes a null "loc" value, which the filter below drops, so the key is
        // absent rather than mapped to null.
        LocationInfo loc = e.getLoc();
        Map<String, Object> all = MapsKt.mapOf(
            TuplesKt.to("time", e.getTime()),
            TuplesKt.to("loc", loc != null ? locationToMap(loc) : null),
            TuplesKt.to("spd", e.getSpd()),
            TuplesKt.to("type", e.getType()),
            TuplesKt.to("data", e.getData())
        );

        // Remove null values
        ArrayList<Map.Entry<String, Object>> nonNull = new ArrayList<>();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() != null) {
                nonNull.add(entry);
            }
        }
        // The filtered list holds at most five entries, so the floor of 16 decides the capacity:
        // for five entries, mapCapacity gives 7, which is raised to 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(nonNull, 10)), 16);
        Map<String, Object> result = new LinkedHashMap<>(capacity);
        for (Map.Entry<String, Object> entry : nonNull) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Expects a non-null location, which eventToMap checks before calling. If getAlt returns null,
     * for example, the "alt" key is simply missing from the result.
     */
    static public Map<String, Object> locationToMap(LocationInfo loc) {
        Map<String, Object> all = MapsKt.mapOf(
            TuplesKt.to("time", loc.getTime()),
            TuplesKt.to("lng", loc.getLng()),
            TuplesKt.to("lat", loc.getLat()),
            TuplesKt.to("alt", loc.getAlt()),
            TuplesKt.to("acc", loc.getAcc()),
            TuplesKt.to("br", loc.getBr())
        );

        // Remove null values
        ArrayList<Map.Entry<String, Object>> nonNull = new ArrayList<>();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() != null) {
                nonNull.add(entry);
            }
        }
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(nonNull, 10)), 16);
        Map<String, Object> result = new LinkedHashMap<>(capacity);
        for (Map.Entry<String, Object> entry : nonNull) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
