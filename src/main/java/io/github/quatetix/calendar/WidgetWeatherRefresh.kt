/*
 * Refreshes the stored widget forecast with one caller at a time. It reads the store and skips the
 * fetch when no city is set or the cached forecast is still fresh. Otherwise it fetches, then
 * records either the result or a failure message against the revision it read.
 */
package io.github.quatetix.calendar

import android.content.Context
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal object WidgetWeatherRefresh {
    private val lock = ReentrantLock()

    fun refresh(
        context: Context,
        force: Boolean = false,
        now: Long = Instant.now().epochSecond,
        client: WidgetWeatherClient = WidgetWeatherClient(),
    ): Boolean {
        // Waits up to 20 seconds for another refresh to finish; on timeout it reports failure
        // without touching the store.
        if (!lock.tryLock(COORDINATION_WAIT_SECONDS, TimeUnit.SECONDS)) return false
        try {
            val state = WidgetWeatherStore.read(context)
            val city = state.city ?: return true
            val cached = state.snapshot
            if (!force && cached != null) {
                // A negative age, such as a forecast stamped 100 seconds after now, falls outside
                // the range and forces a fetch.
                val age = now - cached.fetched
                // A forecast fetched less than 30 minutes ago is still fresh.
                if (age in 0L until 1800L) {
                    return true
                }
            }
            return try {
                val snapshot = client.forecast(city, now)
                WidgetWeatherStore.complete(context, state.revision, snapshot)
                true
            } catch (_: Exception) {
                // On any exception, completes with no snapshot and a message, and returns false.
                WidgetWeatherStore.complete(
                    context,
                    state.revision,
                    null,
                    "Weather could not refresh. Saved conditions remain available.",
                )
                false
            }
        } finally {
            lock.unlock()
        }
    }

    private const val COORDINATION_WAIT_SECONDS = 20L
}
