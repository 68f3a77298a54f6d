/*
 * Holds the chosen city, unit flag, latest snapshot and error text for the widget.
 */
package io.github.quatetix.calendar

data class WidgetWeatherState(
    val revision: String = "",
    val city: WeatherCity? = null,
    val fahrenheit: Boolean = false,
    val snapshot: WeatherSnapshot? = null,
    val error: String = ""
)
