/*
 * Holds the settings of a location provider: provider type, accuracy, distance filter, stationary
 * radius and three intervals, each nullable. merge lays the non-null settings of one config over
 * another, so a partial config can adjust a full one. A single default instance is built lazily
 * and shared through getDefault, Companion.getDefault and getDefaultConfig, which all lead to the
 * same Lazy. equals, hashCode and toString cover all seven settings.
 */
package app.tracking.location;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class LocationConfig {
    /**
     * Built on first access and then shared. Defaults: raw provider, accuracy 0, distance filter
     * 0.0, stationary radius 0.0, interval 10000 ms. Fastest and activities intervals are half of
     * that, 5000 ms.
     */
    private static final Lazy<LocationConfig> defaultConfig = LazyKt.lazy(new Function0<LocationConfig>() {
        @Override
        public LocationConfig invoke() {
            // Worked values: 10000 / 2 = 5000, used for both the fastest interval and the
            // activities interval.
            long timeIntervalMilliseconds = 10000L;
            long fastestIntervalMilliseconds = timeIntervalMilliseconds / 2;
            return new LocationConfig(
                    ProviderType.RAW_PROVIDER,
                    0,
                    0.0,
                    0.0,
                    timeIntervalMilliseconds,
                    fastestIntervalMilliseconds,
                    fastestIntervalMilliseconds);
        }
    });

    /**
     * Every setting is nullable, and null means "not set". merge relies on this to leave existing
     * values in place.
     */
    private ProviderType locationProvider;
    private Integer desiredAccuracy = null;
    private Double distanceFilter = null;
    private Double stationaryRadius = null;
    private Long interval = null;
    private Long fastestInterval = null;
    private Long activitiesInterval = null;

    /**
     * The only Companion instance, because its constructor is private.
     */
    public final static Companion Companion = new Companion();

    /**
     * Any argument may be null, which means that setting is not set.
     */
    public LocationConfig(ProviderType locationProvider, Integer desiredAccuracy, Double distanceFilter, Double stationaryRadius, Long interval, Long fastestInterval, Long activitiesInterval) {
        this.locationProvider = locationProvider;
        this.desiredAccuracy = desiredAccuracy;
        this.distanceFilter = distanceFilter;
        this.stationaryRadius = stationaryRadius;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.activitiesInterval = activitiesInterval;
    }

    // Copies every non-null value of the given config into this one.
    public final void merge(LocationConfig overwrite) {
        // A null argument causes an exception before any field is copied.
        Intrinsics.checkNotNullParameter(overwrite, "overwrite");
        var locationProvider = overwrite.locationProvider;
        if (locationProvider != null) {
            this.locationProvider = locationProvider;
        }

        // Example: if this config has accuracy 0 and overwrite has null, 0 stays; if overwrite has
        // 50, this becomes 50. Unboxing and reboxing keeps the same value.
        var desiredAccuracy = overwrite.desiredAccuracy;
        if (desiredAccuracy != null) {
            this.desiredAccuracy = desiredAccuracy.intValue();
        }

        var distanceFilter = overwrite.distanceFilter;
        if (distanceFilter != null) {
            this.distanceFilter = distanceFilter.doubleValue();
        }

        var stationaryRadius = overwrite.stationaryRadius;
        if (stationaryRadius != null) {
            this.stationaryRadius = stationaryRadius.doubleValue();
        }

        // Intervals are copied one by one and are not derived from each other. Merging a config
        // whose only setting is interval 2000 into the default gives interval 2000 while fastest
        // stays at 5000.
        var interval = overwrite.interval;
        if (interval != null) {
            this.interval = interval.longValue();
        }

        var fastestInterval = overwrite.fastestInterval;
        if (fastestInterval != null) {
            this.fastestInterval = fastestInterval.longValue();
        }

        var activitiesInterval = overwrite.activitiesInterval;
        if (activitiesInterval != null) {
            this.activitiesInterval = activitiesInterval.longValue();
        }
    }

    /**
     * All-null config; merging it into another config changes nothing.
     */
    public LocationConfig() {
        // Passes null for every setting.
        this(null, null, null,
                null, null, null,
                null);
    }

    /**
     * The shared default config, built on first use; the same as Companion.getDefault().
     */
    public static LocationConfig getDefault() {
        // Returns the same object as every other way of reaching the default.
        return Companion.getDefault();
    }

    /**
     * Returns the Lazy holder itself; calling getValue on it builds the default on first use.
     */
    public final static Lazy<LocationConfig> getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Only four of the seven settings have getters; stationaryRadius, fastestInterval and
     * activitiesInterval are read only inside this class.
     */
    public final Integer getDesiredAccuracy() {
        return this.desiredAccuracy;
    }

    public final Double getDistanceFilter() {
        return this.distanceFilter;
    }

    public final Long getInterval() {
        return this.interval;
    }

    public final ProviderType getLocationProvider() {
        return this.locationProvider;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when all seven fields match. The provider is compared by reference, which is
        // sufficient for enum constants.
        if (this != o) {
            if (!(o instanceof LocationConfig)) {
                return false;
            } else {
                LocationConfig other = (LocationConfig) o;
                if (locationProvider != other.locationProvider) {
                    return false;
                } else if (!Intrinsics.areEqual(this.desiredAccuracy, other.desiredAccuracy)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.distanceFilter, other.distanceFilter)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.stationaryRadius, other.stationaryRadius)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.interval, other.interval)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.fastestInterval, other.fastestInterval)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.activitiesInterval, other.activitiesInterval)) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, and a null field adds 0. Example: all-null gives
        // 0.
        int result = locationProvider == null ? 0 : locationProvider.hashCode();
        // Example: with only desiredAccuracy = 1 set, the provider adds 0, so result = 0 * 31 + 1
        // = 1. The five null fields after it multiply this by 31 five times, giving 28629151. The
        // order of the fields changes the result.
        result = result * 31 + (this.desiredAccuracy == null ? 0 : this.desiredAccuracy.hashCode());
        result = result * 31 + (this.distanceFilter == null ? 0 : this.distanceFilter.hashCode());
        result = result * 31 + (this.stationaryRadius == null ? 0 : this.stationaryRadius.hashCode());
        result = result * 31 + (this.interval == null ? 0 : this.interval.hashCode());
        result = result * 31 + (this.fastestInterval == null ? 0 : this.fastestInterval.hashCode());
        result = result * 31 + (this.activitiesInterval == null ? 0 : this.activitiesInterval.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The label reads LocationProviderConfig, not the class name.
        return "LocationProviderConfig(locationProvider="
                + this.locationProvider
                + ", "
                + "desiredAccuracy="
                + this.desiredAccuracy
                + ", "
                + "distanceFilter="
                + this.distanceFilter
                + ", "
                + "stationaryRadius="
                + this.stationaryRadius
                + ", "
                + "interval="
                + this.interval
                + ", "
                + "fastestInterval="
                + this.fastestInterval
                + ", "
                + "activitiesInterval=" + this.activitiesInterval + ")";
    }

    /**
     * Gives Java callers the same Companion.getDefault() call that Kotlin code uses.
     */
    public static final class Companion {
        /**
         * Returns the same lazily built instance on every call.
         */
        public final LocationConfig getDefault() {
            // The first call runs the builder above and caches its result; every later call
            // returns that object.
            return LocationConfig.getDefaultConfig().getValue();
        }

        private Companion() {
        }
    }
}
