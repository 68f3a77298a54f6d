/*
 * Runs a city search on the IO dispatcher and puts the matches into Compose state. The busy flag
 * brackets the run. The message is cleared first, then set for an empty result or a failed search,
 * and cancellation is passed through untouched.
 */
package io.github.quatetix.calendar

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun searchWeatherCities(
    requested: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    query: MutableState<String>,
    results: MutableState<List<WeatherCity>>
) {
    busy.value = true
    // Cleared first so that a message from an earlier attempt does not linger.
    message.value = ""
    try {
        val found = withContext(Dispatchers.IO) {
            WidgetWeatherClient().search(requested)
        }
        // Drop results for a query that has changed while the search ran.
        if (query.value == requested) {
            results.value = found
            // An empty list still replaces the earlier results, so stale matches disappear.
            if (found.isEmpty()) {
                message.value = "No matching cities. Try the city and country."
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        message.value = "City search is unavailable. Check your connection and try again."
    } finally {
        busy.value = false
    }
}
