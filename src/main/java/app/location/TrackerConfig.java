/*
 * Immutable value that pairs the session upload settings with the location settings, and derives
 * its equality, hash and text form from both.
 */
package app.location;

import app.tracking.location.LocationConfig;

import app.tracking.upload.SessionConfig;

import kotlin.jvm.internal.Intrinsics;

public final class TrackerConfig {
    private final LocationConfig locationConfig;
    private final SessionConfig updaterConfig;

    /**
     * The arguments come updater first, then location. Both are checked for null, which hashCode
     * relies on because it calls hashCode on each field without a guard.
     */
    public TrackerConfig(SessionConfig updaterConfig, LocationConfig locationConfig) {
        Intrinsics.checkNotNullParameter(updaterConfig, "updaterConfig");
        Intrinsics.checkNotNullParameter(locationConfig, "locationConfig");
        this.updaterConfig = updaterConfig;
        this.locationConfig = locationConfig;
    }

    public final LocationConfig getLocationConfig() {
        return this.locationConfig;
    }

    public final SessionConfig getUpdaterConfig() {
        return this.updaterConfig;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackerConfig)) {
            return false;
        }
        TrackerConfig other = (TrackerConfig) obj;
        // Two configs are equal only when both parts are equal by their own equals methods; the
        // instanceof check rejects null.
        if (!Intrinsics.areEqual(this.updaterConfig, other.updaterConfig) || !Intrinsics.areEqual(this.locationConfig, other.locationConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes as updater * 31 + location, so part hashes of 2 and 5 give
        // 67. It uses the same fields as equals, which keeps the two consistent.
        return (this.updaterConfig.hashCode() * 31) + this.locationConfig.hashCode();
    }

    @Override
    public String toString() {
        // The label reads Config rather than the class name, so log lines show that prefix.
        return "Config(updaterConfig=" + this.updaterConfig + ", locationConfig=" + this.locationConfig + ")";
    }
}
