package app.loadprogress

/** A load step's share of the whole progress (of 100) and its expected duration in seconds. */
interface LoadStepDurations {
    val fixedDurationWeight: Double
    val totalDuration: Double
}
