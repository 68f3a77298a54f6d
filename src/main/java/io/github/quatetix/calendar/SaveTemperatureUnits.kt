/*
 * Saves the temperature-unit choice on the IO dispatcher, reloads the stored weather state into
 * the Compose state, then refreshes every upcoming widget. The busy flag covers the whole run and
 * is cleared on every outcome, while any other exception becomes a user message.
 */
package io.github.quatetix.calendar

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveTemperatureUnits(
    context: Context,
    busy: MutableState<Boolean>,
    value: Boolean,
    state: MutableState<WidgetWeatherState>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            WidgetWeatherStore.units(context, value)
        }
        // Re-read after the write so the screen shows what the store now holds.
        state.value = withContext(Dispatchers.IO) {
            WidgetWeatherStore.read(context)
        }
        // If this throws, the state already holds the new value but the failure message is still
        // shown.
        UpcomingWidget.updateAll(context)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        message.value = "Temperature preference could not be saved."
    } finally {
        busy.value = false
    }
}
