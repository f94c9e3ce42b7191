/*
 * Covers the remaining 88 units and paces them from this phase's own saved duration. Without a
 * saved duration, it scales the first phase's timing by the ratio of weights.
 */
package app.loadprogress

object WebAppLoadStep : LoadStep() {
    override val fixedDurationWeight = 100 - MainActivityLoadStep.fixedDurationWeight
    override val totalDuration: Double =
        run {
            val restDuration =
                LoadDurationStore.store
                    .readWebAppDuration()
                    ?.toDouble()
                    ?: (
                        MainActivityLoadStep.totalDuration *
                            (fixedDurationWeight / MainActivityLoadStep.fixedDurationWeight)
                    )

            restDuration * 1.2
        }

    override suspend fun complete() {
        super.complete()

        LoadDurationStore.store.saveWebAppDuration(elapsedMillis / 1000.0F)
    }
}
