package app.tracking.location

/**
 * Lifecycle and configuration of a location provider; its events come from providerFlow.
 */
interface ConfigurableProvider {
    fun isStarted(): Boolean

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun updateConfig(config: LocationConfig)

    val currentProviderType: ProviderType

    val providerFlow: EventProducer
}
