/*
 * Owns the three mutable shared flows behind EventProducer. The getters return the mutable flows
 * themselves, so code holding this class can emit, while code typed as EventProducer can only
 * collect.
 */
package app.tracking.location;

import app.location.LocationFix;
import app.location.LocationException;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.channels.BufferOverflow;

import kotlin.Unit;

public final class LocationChannels implements AutoCloseable, EventProducer {
    /**
     * With no replay and no extra buffer, emit suspends until every current subscriber has taken
     * the value. A value emitted with no subscribers is dropped, and a late collector never sees
     * earlier fixes.
     */
    private final MutableSharedFlow<LocationFix> currentLocationEvents = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);

    /**
     * Same delivery rules as the location fix flow.
     */
    private final MutableSharedFlow<Unit> inactiveEvents = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);

    private final MutableSharedFlow<LocationException> exceptionEvents = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);

    @Override
    public void close() {
    }

    @Override
    public MutableSharedFlow<LocationFix> getCurrentLocationEvents() {
        return this.currentLocationEvents;
    }

    @Override
    public MutableSharedFlow<LocationException> getExceptionEvents() {
        return this.exceptionEvents;
    }

    @Override
    public MutableSharedFlow<Unit> getInactiveEvents() {
        return this.inactiveEvents;
    }
}
