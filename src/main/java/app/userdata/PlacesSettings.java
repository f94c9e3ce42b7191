package app.userdata;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.StringUtils;

/**
 * Places settings
 */
public class PlacesSettings {

    /**
     * If Location monitors functionality is enabled in the app
     */
    @Expose
    public boolean Enabled = true;

    /**
     * All the configured Places
     */
    @Expose
    public Place [] Places = {};

    /**
     * Accuracy mode to use for the location monitoring
     */
    @Expose
    public String AccuracyMode = "balanced";

    /**
     * ID of the primary place in the app
     */
    @Expose
    public String PrimaryPlaceId = "";

    /** If should show notifications for debugging */
    @Expose
    public boolean ShowDebugNotifications = false;

    /**
     * Throws for a null, empty or whitespace-only id. Otherwise returns the first place with an
     * exact id match, or null if none matches.
     */
    public Place getPlace(String placeId) {
        if (placeId == null)
            throw new IllegalArgumentException("'placeId' can not be null");
        else if (placeId.trim().length() == 0)
            throw new IllegalArgumentException("'placeId' can not be empty");

        for (Place p : Places) {
            if (p.id.equals(placeId)) return p;
        }

        String.format("No place with the given id - %s", placeId);
        return null;
    }

    /**
     * Get the Primary Place or the first place. Can be null
     */
    public Place getPrimaryPlace() {
        if (Places.length == 0) return null;

        if (StringUtils.isBlank(PrimaryPlaceId)) return Places[0];

        for (Place p : Places) {
            if (p.id.equals(PrimaryPlaceId)) return p;
        }
        return null;
    }
}
