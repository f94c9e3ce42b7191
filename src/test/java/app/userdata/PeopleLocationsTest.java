/*
 * Checks updateLocation for one person, "b1". The first fix, at time 10, is added and gives 1. An
 * older fix, at time 5, gives -1, and the locations array still has one entry.
 */
package app.userdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PeopleLocationsTest {
    @Test
    public void theFirstLocationIsAddedAndOnlyANewerOneReplacesIt() {
        PeopleLocations people = new PeopleLocations();
        assertEquals(1, people.updateLocation(at(10)));
        assertEquals(-1, people.updateLocation(at(5)));
        assertEquals(1, people.locations.length);
    }

    /**
     * Builds a person with only baxtaId and the location time set; every other field keeps its
     * default.
     */
    private static PeopleLocations.PersonLocation at(long time) {
        PeopleLocations.PersonLocation person = new PeopleLocations.PersonLocation();
        person.baxtaId = "b1";
        person.location = new PeopleLocations.Location();
        person.location.time = time;
        return person;
    }
}
