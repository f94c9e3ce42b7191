/*
 * Base for location providers that turn platform Location updates into LocationFix events, errors
 * into LocationException events and monitor ticks into inactive events, all emitted on one
 * LocationChannels object exposed as producer. Each handler emits from its own coroutine on the
 * host scope, with a handler that logs and reports failures. A LocationProviderMonitor gets each
 * fix passed through handleLocation, and its tick flow drives handleInactive. onStart resets the
 * monitor's timer, onStop stops it, and onDestroy shuts down the thread, channels, tick collection
 * and monitor.
 */
package app.tracking.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.HandlerThread
import android.provider.Settings
import android.util.Log
import app.location.LocationException
import app.location.LocationFix
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import reporting.ErrorReporter

internal abstract class AbstractLocationProvider(
    protected val context: Context,
    private val hostScope: CoroutineScope,
    val providerType: ProviderType
) : ConfigurableProvider {
    /**
     * Stays null until setConfig is called, so subclasses must handle a null config.
     */
    private var currentConfig: LocationConfig? = null
    protected val config: LocationConfig?
        get() = currentConfig

    /**
     * Deferred so the abstract logTag is read on first use rather than while this constructor
     * runs.
     */
    private val tagLazy = lazy { logTag }
    private val tag by tagLazy

    abstract val logTag: String

    /**
     * Created and started only on first access of thread.
     */
    private val threadLazy: Lazy<HandlerThread> = lazy {
        HandlerThread("$tag.Thread", Thread.MAX_PRIORITY).apply {
            start()
        }
    }

    protected val thread by threadLazy

    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Log.e(tag, throwable.message, throwable)
            ErrorReporter.instance.recordException(throwable)
        }

    private val monitor = LocationProviderMonitor(context, hostScope)
    /**
     * Starts collecting as soon as the object is built and runs until onDestroy cancels it.
     */
    private val monitorJob = hostScope.launch {
        monitor.tickFlow.collect {
            handleInactive()
        }
    }

    init {
        Log.i(logTag, "Creating ${this::class.java.simpleName}")
    }

    private val eventFlow = LocationChannels()

    val producer: EventProducer = eventFlow

    override val providerFlow: EventProducer get() = producer

    override val currentProviderType: ProviderType get() = providerType

    protected open fun handleLocation(location: Location) {
        val locationResult = LocationFix(providerType, location)
        // Reads the system setting again for every fix.
        locationResult.isMockLocation = isMockLocationEnabled()
        launchBackgroundJob("$tag.onLocationChanged") {
            eventFlow.currentLocationEvents.emit(locationResult)
        }
        // Launched separately from the emit above, so a suspended emit does not hold back the
        // monitor update; the two may run in either order.
        launchBackgroundJob("$tag.onLocationChanged") {
            monitor.onLocationUpdate(locationResult)
        }
    }

    protected open fun handleInactive() {
        launchBackgroundJob("$tag.onInactive") { eventFlow.inactiveEvents.emit(Unit) }
    }

    open fun onReset() {}

    protected open fun handleError(error: Throwable) {
        // Permission failures take their own path and are not sent to ErrorReporter.
        if (error is SecurityException) {
            handleSecurityException(error)
            return
        }
        launchBackgroundJob("$tag.onError") {
            ErrorReporter.instance.recordException(error)
            // A LocationException passes through unchanged; anything else is wrapped with the
            // LOCATION_PROVIDER code and kept as the cause.
            val exception = when (error) {
                is LocationException -> error
                else -> LocationException(
                    "Unexpected error occurred while interacting with the GPS provider",
                    LocationException.ErrorCode.LOCATION_PROVIDER,
                    error
                )
            }
            eventFlow.exceptionEvents.emit(exception)
        }
    }

    protected open fun handleSecurityException(exception: SecurityException) {
        launchBackgroundJob("$tag.onError") {
            val error = LocationException(
                "Insufficient permissions. Please enable the required location permissions.",
                LocationException.ErrorCode.PERMISSION_DENIED,
                exception
            )
            eventFlow.exceptionEvents.emit(error)
        }
    }

    private fun launchBackgroundJob(
        coroutineName: String,
        work: suspend () -> Unit
    ): Job {
        val name = CoroutineName(coroutineName)
        // Adding exceptionHandler to the context sends an exception thrown by work to the log and
        // ErrorReporter.
        return hostScope.launch(name + exceptionHandler) {
            work()
        }
    }

    fun setConfig(config: LocationConfig) {
        this.currentConfig = config
    }

    override fun onStart() {
        monitor.resetTimer()
    }

    override fun onStop() {
        monitor.stop()
    }

    override fun onDestroy() {
        thread.quit()
        eventFlow.close()
        monitorJob.cancel()
        monitor.close()
    }

    @SuppressLint("HardwareIds")
    open fun isMockLocationEnabled(): Boolean {
        // A missing setting returns null, which never equals "1", so the result is false.
        return "1" == Settings.Secure.getString(
            context.contentResolver,
            "mock_location"
        )
    }
}
