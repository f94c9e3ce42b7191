// Stand-in for the Google Maps renderer's dot pattern item (play-services-maps needs the Play
// services app). Written from this project's callers.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super("dot", null);
    }
}
