// Stand-in for the Google Maps renderer's polyline (play-services-maps needs the Play services app).
// Written from this project's callers; it prints the stroke pattern it is given.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private List<PatternItem> pattern;

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        System.out.println("polyline pattern: " + pattern);
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
