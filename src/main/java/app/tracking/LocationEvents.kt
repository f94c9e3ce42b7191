package app.tracking

import app.location.LocationFix
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.LocationInfo

/**
 * The event timestamp defaults to now, which can differ from the fix's own time(). Optional fields
 * become null when the fix lacks them, so a missing value is never reported as zero. Speed goes in
 * the event, bearing in the location.
 */
fun LocationFix.toEvent(timestamp: Long = System.currentTimeMillis()) =
    Event(
        timestamp,
        LocationInfo(
            time(),
            longitude(),
            latitude(),
            if (hasAltitude()) altitude() else null,
            if (hasAccuracy()) accuracy().toDouble() else null,
            if (hasBearing()) bearing().toDouble() else null,
        ),
        if (hasSpeed()) speed().toDouble() else null,
        null,
        null,
    )
