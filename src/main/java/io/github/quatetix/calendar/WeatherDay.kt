package io.github.quatetix.calendar

import java.time.LocalDate

import org.json.JSONObject

/** One daily row of the forecast: calendar date, weather code, low and high. */
data class WeatherDay(val date: LocalDate, val code: Int, val low: Double, val high: Double) {
    /**
     * Together these enforce -100 <= low <= high <= 70, so a high below the low is rejected.
     */
    init { require(low.isFinite() && high.isFinite() && low in -100.0..70.0 && low <= high && high <= 70.0) }

    fun json() = JSONObject().put("date", date).put("code", code).put("low", low).put("high", high)
}
