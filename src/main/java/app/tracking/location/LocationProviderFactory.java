/*
 * Maps a ProviderType to a location provider. Only RAW_PROVIDER yields an instance, a
 * RawLocationProvider built from the given context and host scope, so callers must pass that type
 * because the other two throw.
 */
package app.tracking.location;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

import kotlin.NoWhenBranchMatchedException;
import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

public final class LocationProviderFactory {
    public final static LocationProviderFactory INSTANCE = new LocationProviderFactory();

    /**
     * All three arguments are null-checked first, so a null argument throws before any provider is
     * built or any type is examined.
     */
    public final AbstractLocationProvider createLocationProvider(Context context, CoroutineScope hostScope, ProviderType locationProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(hostScope, "hostScope");
        Intrinsics.checkNotNullParameter(locationProvider, "locationProvider");
        switch (locationProvider) {
            case DISTANCE_FILTER_PROVIDER:
                throw new NotImplementedError("An operation is not implemented: " + "DistanceFilterLocationProvider(mContext)");
            case ACTIVITY_PROVIDER:
                throw new NotImplementedError("An operation is not implemented: " + "ActivityRecognitionLocationProvider(mContext)");
            case RAW_PROVIDER:
                return new RawLocationProvider(context, hostScope);
            // Reached only if ProviderType gains a constant that this switch does not list.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private LocationProviderFactory() {
    }
}
