// Stand-in for Play services' location-settings answer when the settings allow the requests.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
