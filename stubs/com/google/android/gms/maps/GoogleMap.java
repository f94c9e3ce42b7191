// Stand-in for the Google Maps renderer's map (play-services-maps needs the Play services app).
// Written from this project's callers: the my-location change and click listeners; the start moves
// the device's location and taps the my-location dot through it.
package com.google.android.gms.maps;

import android.location.Location;

public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private OnMyLocationChangeListener changeListener;
    private OnMyLocationClickListener clickListener;
    private Location myLocation;

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        changeListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        clickListener = listener;
    }

    /** The device has a new fix: the map shows it and tells its listener. */
    public void moveMyLocation(Location location) {
        myLocation = location;
        if (changeListener != null) {
            changeListener.onMyLocationChange(location);
        }
    }

    /** The user taps the my-location dot; returns whether a listener handled it. */
    public boolean clickMyLocation() {
        if (clickListener == null || myLocation == null) {
            return false;
        }
        clickListener.onMyLocationClick(myLocation);
        return true;
    }
}
