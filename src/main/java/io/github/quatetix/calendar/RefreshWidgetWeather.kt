/*
 * Runs a forced weather refresh on the IO dispatcher, reloads the stored widget state into the
 * Compose state and redraws the widgets. Progress is shown through busy, and failures through
 * message.
 */
package io.github.quatetix.calendar

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshWidgetWeather(
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    state: MutableState<WidgetWeatherState>
) {
    busy.value = true
    message.value = ""
    try {
        withContext(Dispatchers.IO) { WidgetWeatherRefresh.refresh(context, force = true) }
        val next = withContext(Dispatchers.IO) { WidgetWeatherStore.read(context) }
        state.value = next
        UpcomingWidget.updateAll(context)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the caller's scope still stops; otherwise the Exception
        // branch below would report it as a failed refresh.
        throw error
    } catch (error: Exception) {
        message.value = "Weather could not refresh. Try again."
    } finally {
        // Clears busy on success, failure and cancellation alike.
        busy.value = false
    }
}
