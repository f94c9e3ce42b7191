// Stand-in for the Google Maps renderer's stroke pattern item (play-services-maps needs the Play
// services app). Written from this project's callers: a type and, for dashes and gaps, a length.
package com.google.android.gms.maps.model;

public class PatternItem {
    private final String type;
    private final Float length;

    PatternItem(String type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public String toString() {
        return length == null ? type : type + " " + length;
    }
}
