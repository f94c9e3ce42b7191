package results;

import android.location.Location;

import result.Result;
import result.Results;

/**
 * Reads the location out of a location lookup's Result.
 */
public final class LocationResults {
    private LocationResults() {
    }

    /**
     * The location of a success, or null for a failure.
     */
    public static Location extractLocation(Result<Location, Throwable> result) {
        return Results.valueOrNull(result);
    }
}
