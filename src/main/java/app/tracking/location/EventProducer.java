package app.tracking.location;

import app.tracking.event.CurrentLocationSource;
import app.location.LocationException;

import kotlinx.coroutines.flow.o_2;

import m8.j0_2;

/**
 * Source of current-location and exception event streams for a provider.
 */
public interface EventProducer {
    o_2<CurrentLocationSource> getCurrentLocationEvents();

    o_2<j0_2> getUnitEvents();

    o_2<LocationException> getExceptionEvents();
}
