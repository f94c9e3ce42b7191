/*
 * Wraps a concrete location provider so a config change can switch the provider type at runtime
 * while callers keep one set of event flows. createLocationProvider builds, resets and configures
 * a concrete provider. It launches collectors that re-emit that provider's events into the shared
 * channels, and pairs the provider with the collector job in ScopedProvider. updateConfig passes
 * the config on when the type matches; otherwise changeProvider replaces the provider. Lifecycle
 * calls go to whichever provider is current.
 */
package app.tracking.location

import android.content.Context
import app.location.LocationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChangeableLocationProvider(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    config: LocationConfig,
) : ConfigurableProvider {
    /**
     * Built eagerly, so construction throws if the config names no provider type.
     */
    private var provider = createLocationProvider(config)
    private val providerEvents = LocationChannels()
    override val providerFlow: EventProducer = providerEvents

    private fun changeProvider(config: LocationConfig) {
        runCatching {
            // Read before onDestroy, because the new provider must be started only if the old one
            // was running.
            val providerStarted = provider.isStarted()
            provider.onDestroy()
            val newProvider = createLocationProvider(config)
            if (providerStarted) {
                newProvider.onStart()
            }
            // Assigned only after creation and start succeed; on failure the field keeps the
            // already destroyed old provider.
            provider = newProvider
        }.onFailure { error ->
            val parsedError = when (error) {
                is LocationException -> error
                else -> LocationException(
                    "Encountered an error making the configuration changes",
                    LocationException.ErrorCode.LOCATION_PROVIDER,
                    error
                )
            }
            // Emitted in a launched coroutine because this function does not suspend; the same
            // error is also rethrown to the updateConfig caller.
            hostScope.launch { providerEvents.exceptionEvents.emit(parsedError) }
            throw parsedError
        }
    }

    private fun createLocationProvider(config: LocationConfig): ConfigurableProvider {
        val providerType = checkNotNull(config.locationProvider) { "Config did not specify provider" }
        val locationProvider = LocationProviderFactory.INSTANCE.createLocationProvider(hostContext, hostScope, providerType)
        locationProvider.onReset()
        locationProvider.setConfig(config)

        // Forwards every event of the concrete provider into this provider's own flows
        val collectorJob = hostScope.launch {
            // Each flow gets its own child coroutine, since collect suspends for as long as the
            // flow runs and would block the next collector.
            launch { locationProvider.producer.currentLocationEvents.collect { providerEvents.currentLocationEvents.emit(it) } }
            launch { locationProvider.producer.inactiveEvents.collect { providerEvents.inactiveEvents.emit(it) } }
            launch { locationProvider.producer.exceptionEvents.collect { providerEvents.exceptionEvents.emit(it) } }
        }

        return ScopedProvider(locationProvider, collectorJob)
    }

    override fun updateConfig(config: LocationConfig) {
        // A null provider type never matches, so it reaches changeProvider, where checkNotNull
        // fails and the error is wrapped as a LOCATION_PROVIDER LocationException.
        if (provider.currentProviderType == config.locationProvider) {
            provider.updateConfig(config)
        } else {
            changeProvider(config)
        }
    }

    override val currentProviderType: ProviderType get() = provider.currentProviderType

    override fun isStarted(): Boolean {
        return provider.isStarted()
    }

    override fun onDestroy() {
        provider.onDestroy()
    }

    override fun onStart() {
        provider.onStart()
    }

    override fun onStop() {
        provider.onStop()
    }

    private class ScopedProvider(
        private val provider: AbstractLocationProvider,
        private val job: Job,
    ) : ConfigurableProvider {
        override fun onDestroy() {
            provider.onDestroy()
            // Cancelling the parent job also cancels its three child collectors, so a replaced
            // provider stops feeding the shared channels.
            job.cancel()
        }

        override fun updateConfig(config: LocationConfig) =
            provider.updateConfig(config)

        override val currentProviderType: ProviderType get() = provider.providerType
        /**
         * Exposes the concrete provider's producer directly, not the merged channels.
         */
        override val providerFlow: EventProducer get() = provider.producer
        override fun isStarted(): Boolean = provider.isStarted()
        override fun onStart() = provider.onStart()
        override fun onStop() = provider.onStop()
    }
}
