package app.userdata;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Location data for people.
 */
public class PeopleLocations {

    @Expose
    public PersonLocation[] locations;

    /**
     * Returns 1 when added, 0 when an existing entry was replaced, and -1 when the stored entry is
     * as new or newer. The baxtaId must not be blank.
     */
    public int updateLocation(PersonLocation location) {
        // if not in the array then add
        if (StringUtils.isBlank(location.baxtaId)) {
            throw new IllegalArgumentException("'baxtaId' can not be blank");
        }

        for (int i = 0; locations != null && i < locations.length; i++) {
            final PersonLocation currLoc = locations[i];

            // If not the person we are looking for then skip
            if (!currLoc.baxtaId.equals(location.baxtaId)) continue;

            // Long.compare returns exactly 1 only when the update's time is strictly later, so an
            // update with an equal time is rejected.
            if (location.compareTime(currLoc) == 1) {
                locations[i] = location;
                String.format("[%s] Updated location", location.baxtaId);
                return 0;
            }
            else {
                String.format("[%s] Current location is newer than update", location.baxtaId);
                return -1;
            }
        }

        String.format("[%s] No existing location for the give person", location.baxtaId);

        // Is a new location
        locations = ArrayUtils.add(this.locations, location);
        String.format("[%s] Added new person location", location.baxtaId);
        return 1;
    }

    public static class PersonLocation {
        /**
         * ID of the person that the Location is associated with
         */
        @Expose
        public String baxtaId = "";

        /** Name of the person that location is associated with */
        @Expose
        public String senderName = "";

        /** Time of the location */
        @Expose
        public Long time = -1L;

        /** Location status string from sending message */
        @Expose
        public String status = "";

        @Expose
        public Location location;

        /**
         * Compared time of the current and update.
         * @return > 0 if current is newer than update
         *         = 0 if the same
         *         < 0 if current is older than update
         */
        public int compareTime(PersonLocation update) {
            // Compares the nested location.time, not the outer time field. Both entries must
            // belong to the same baxtaId.
            if (!this.baxtaId.equals(update.baxtaId)) {
                String.format("Current id - %s, Update id - %s", this.baxtaId, update.baxtaId);
                throw new IllegalArgumentException("Can not compare with different person's location");
            }
            else
                return Long.compare(location.time, update.location.time);
        }
    }

    public static class Location {
        @Expose
        public double lat = -37.8142;

        @Expose
        public double lng = 144.9632;

        @Expose
        public long time = -1;
    }
}
