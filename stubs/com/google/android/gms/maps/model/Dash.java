// Stand-in for the Google Maps renderer's dash pattern item (play-services-maps needs the Play
// services app). Written from this project's callers.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super("dash", length);
    }
}
