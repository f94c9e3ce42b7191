package app.tracking.location;

import app.tracking.event.CurrentLocationSource;
import app.location.LocationException;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import m8.j0_2;

/**
 * Three independent flows. The getters expose them as mutable, so holders can emit as well as
 * collect.
 */
public final class LocationChannels implements AutoCloseable, EventProducer {
    private final MutableSharedFlow<CurrentLocationSource> currentLocationEvents = SharedFlowKt.b(0, 0, null, 7, null);

    private final MutableSharedFlow<j0_2> unitEvents = SharedFlowKt.b(0, 0, null, 7, null);

    private final MutableSharedFlow<LocationException> exceptionEvents = SharedFlowKt.b(0, 0, null, 7, null);

    @Override
    public void close() {
    }

    @Override
    public MutableSharedFlow<CurrentLocationSource> getCurrentLocationEvents() {
        return this.currentLocationEvents;
    }

    @Override
    public MutableSharedFlow<LocationException> getExceptionEvents() {
        return this.exceptionEvents;
    }

    @Override
    public MutableSharedFlow<j0_2> getUnitEvents() {
        return this.unitEvents;
    }
}
