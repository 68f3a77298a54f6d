/*
 * Turns the device's position into a WeatherCity for the weather widget and refreshes a saved
 * device-location city once it is stale. refreshSaved reads the store and returns early unless the
 * saved city is a device location that is at least 30 minutes old and permission is held. It then
 * calls current, which uses a last-known fix from the last 15 minutes if there is one and
 * otherwise requests a new fix, all within a 15-second timeout. city rounds the coordinates and
 * stamps them with the system zone. The scheduler and widgets update only when relocate returns
 * true.
 */
package io.github.quatetix.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object WidgetWeatherLocation {
    /**
     * Either coarse or fine permission is enough here; current gates GPS on fine permission alone.
     */
    fun permitted(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * require throws IllegalArgumentException for NaN or out-of-range coordinates, and now becomes
     * the located time that refreshSaved later ages.
     */
    internal fun city(location: Location, now: Long = Instant.now().epochSecond): WeatherCity {
        require(
            location.latitude.isFinite() && location.latitude in -90.0..90.0 &&
                location.longitude.isFinite() && location.longitude in -180.0..180.0,
        )
        // Rounds to hundredths: 51.50735 times 100 is 5150.735, which rounds to 5151, giving
        // 51.51.
        val latitude = round(location.latitude * 100) / 100
        val longitude = round(location.longitude * 100) / 100
        val zone = ZoneId.systemDefault().id
        return WeatherCity(
            "Current location", "", latitude, longitude, zone, true, now,
        )
    }

    suspend fun current(context: Context): WeatherCity = withTimeout(15_000L, {
        check(permitted(context)) { "Location permission is required" }
        val manager = context.getSystemService(LocationManager::class.java)
        check(manager.isLocationEnabled) { "Enable location in Android settings" }
        // With coarse permission only, the GPS provider is filtered out below.
        val real = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // The list order sets preference, because providers.first() is the one asked for a new
        // fix.
        val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { it in manager.allProviders && manager.isProviderEnabled(it) && (it != LocationManager.GPS_PROVIDER || real) }
        check(providers.isNotEmpty()) { "No enabled location provider" }
        // Prefer the newest last-known fix that is at most 15 minutes old.
        providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos in 0L..900_000_000_000L }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?.let { return@withTimeout city(it) }
        // Cancelling the coroutine, including when the timeout fires, cancels the pending request
        // through the CancellationSignal.
        suspendCancellableCoroutine { continuation ->
            val cancellation = CancellationSignal()
            continuation.invokeOnCancellation { cancellation.cancel() }
            try {
                manager.getCurrentLocation(providers.first(), cancellation, context.mainExecutor) { location ->
                    if (continuation.isActive) {
                        location?.let { continuation.resume(it) }
                            ?: continuation.resumeWithException(IllegalStateException("No current location fix"))
                    }
                }
            } catch (error: Exception) {
                // Synchronous failures such as a SecurityException reach the caller instead of
                // leaving the coroutine suspended.
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }.let(::city)
    })

    suspend fun refreshSaved(context: Context) {
        // A failed or empty read makes the refresh a no-op.
        val state = withContext(Dispatchers.IO) { runCatching { WidgetWeatherStore.read(context) }.getOrNull() } ?: return
        val saved = state.city ?: return
        if (!saved.deviceLocation) return
        val age = Instant.now().epochSecond - saved.located
        // Coordinates located within the last 30 minutes are still fresh.
        if (age in 0 until 1800L || !permitted(context)) return
        try {
            val location = current(context)
            // relocate receives the revision read above, and only a true result reschedules and
            // redraws the widgets.
            if (withContext(Dispatchers.IO) { WidgetWeatherStore.relocate(context, state.revision, location) }) {
                WidgetWeatherScheduler.reconcile(context, true)
                UpcomingWidget.updateAll(context)
            }
        } catch (_: TimeoutCancellationException) {
            // A slow location fix keeps the saved coordinates.
        } catch (error: CancellationException) {
            // TimeoutCancellationException is a subclass, so it is caught first; other
            // cancellation is rethrown so the caller's cancellation still propagates.
            throw error
        } catch (_: Exception) {
            // Any other failure keeps the saved coordinates.
        }
    }
}
