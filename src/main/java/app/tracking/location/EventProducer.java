/*
 * Read-only view of three event streams: location fixes, inactivity signals and location
 * exceptions, which LocationChannels backs with mutable flows.
 */
package app.tracking.location;

import app.location.LocationFix;
import app.location.LocationException;

import kotlinx.coroutines.flow.SharedFlow;

import kotlin.Unit;

public interface EventProducer {
    SharedFlow<LocationFix> getCurrentLocationEvents();

    SharedFlow<Unit> getInactiveEvents();

    SharedFlow<LocationException> getExceptionEvents();
}
