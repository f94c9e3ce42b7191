/*
 * Gives the first phase 12 of 100 progress units and paces it from the previously saved duration.
 * The new duration is saved on completion.
 */
package app.loadprogress

object MainActivityLoadStep : LoadStep() {
    override val fixedDurationWeight = 12.0
    override val totalDuration = loadTotalDuration()

    private fun loadTotalDuration(): Double {
        // A saved 2.0 s becomes 2.4 s of simulated time; with nothing saved, 2.81 s is used.
        return LoadDurationStore.store.readMainActivityDuration()?.toDouble()?.times(1.2) ?: 2.81
    }

    override suspend fun complete() {
        super.complete()
        LoadDurationStore.store.saveMainActivityDuration(elapsedMillis / 1000.0F)
    }
}
