package app.location;

import app.tracking.location.LocationConfig2;

import app.tracking.upload.UploadConfig;

import y8.r_2;

/**
 * Pairs the upload and location settings. Both are checked at construction, so equals, hashCode
 * and toString work with set fields.
 */
public final class TrackerConfig {
    private final LocationConfig2 locationConfig;
    private final UploadConfig updaterConfig;

    public TrackerConfig(UploadConfig updaterConfig, LocationConfig2 locationConfig) {
        r_2.e(updaterConfig, "updaterConfig");
        r_2.e(locationConfig, "locationConfig");
        this.updaterConfig = updaterConfig;
        this.locationConfig = locationConfig;
    }

    public final LocationConfig2 getLocationConfig() {
        return this.locationConfig;
    }

    public final UploadConfig getUpdaterConfig() {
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
        if (!r_2.a(this.updaterConfig, other.updaterConfig) || !r_2.a(this.locationConfig, other.locationConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal configs always hash alike.
        return (this.updaterConfig.hashCode() * 31) + this.locationConfig.hashCode();
    }

    @Override
    public String toString() {
        // The label reads Config, not TrackerConfig.
        return "Config(updaterConfig=" + this.updaterConfig + ", locationConfig=" + this.locationConfig + ")";
    }
}
