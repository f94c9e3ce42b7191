package app.tracking.location;

import app.location.CurrentLocationSource;
import app.location.LocationException;

import kotlinx.coroutines.flow.SharedFlow;

import kotlin.Unit;

/**
 * Source of current-location and exception event streams for a provider.
 */
public interface EventProducer {
    SharedFlow<CurrentLocationSource> getCurrentLocationEvents();

    SharedFlow<Unit> getInactiveEvents();

    SharedFlow<LocationException> getExceptionEvents();
}
