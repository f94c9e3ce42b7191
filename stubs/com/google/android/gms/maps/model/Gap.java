// Stand-in for the Google Maps renderer's gap pattern item (play-services-maps needs the Play
// services app). Written from this project's callers.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super("gap", length);
    }
}
