/*
 * Reads the stored weather state, or returns an error-only state if reading throws anything.
 */
package io.github.quatetix.calendar

import android.content.Context

internal fun loadSavedWeatherState(context: Context) = try {
    WidgetWeatherStore.read(context)
} catch (_: Throwable) {
    WidgetWeatherState(
        error = "Saved weather settings could not be read. Choose a city again."
    )
}
