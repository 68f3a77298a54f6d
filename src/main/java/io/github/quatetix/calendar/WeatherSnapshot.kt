/*
 * Builds a validated weather snapshot in two ways: parse restores one from the JSON that json
 * writes, and forecast builds one from a raw forecast response stamped with the given time. The
 * init block checks the current temperature, the 2 to 7 row count and the zone on both paths, and
 * each WeatherDay checks its own row.
 */
package io.github.quatetix.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/** Today's conditions plus the daily rows. */
data class WeatherSnapshot(
    val fetched: Long,
    val current: Double,
    val code: Int,
    /** Open-Meteo's is_day flag. */
    val daylight: Boolean,
    val zone: String,
    val days: List<WeatherDay>,
) {
    init {
        require(current.isFinite() && current in -100.0..70.0 && days.size in 2..7)
        ZoneId.of(zone)
    }

    fun json() = JSONObject()
        .put("fetched", fetched)
        .put("current", current)
        .put("code", code)
        .put("daylight", daylight)
        .put("zone", zone)
        .put("days", JSONArray().apply { days.forEach { put(it.json()) } })

    companion object {
        fun parse(j: JSONObject) = WeatherSnapshot(
            fetched = j.getLong("fetched"),
            current = j.getDouble("current"),
            code = j.getInt("code"),
            daylight = j.getBoolean("daylight"),
            zone = j.getString("zone"),
            days = j.getJSONArray("days").objects().map {
                WeatherDay(
                    LocalDate.parse(it.getString("date")),
                    it.getInt("code"),
                    it.getDouble("low"),
                    it.getDouble("high"),
                )
            },
        )

        /**
         * Validates an Open-Meteo forecast response: Celsius units, 2 to 7
         * distinct daily rows of equal length that include today and tomorrow
         * in the response's time zone, and a current observation no more than
         * an hour after or three hours before `now`.
         */
        fun forecast(j: JSONObject, now: Long): WeatherSnapshot {
            // optBoolean gives false when the key is absent, so only an explicit error flag is
            // rejected.
            require(!j.optBoolean("error"))
            require(j.getJSONObject("current_units").getString("temperature_2m") == "\u00b0C")
            val current = j.getJSONObject("current")
            val daily = j.getJSONObject("daily")
            val dates = daily.getJSONArray("time")
            val codes = daily.getJSONArray("weather_code")
            val lows = daily.getJSONArray("temperature_2m_min")
            val highs = daily.getJSONArray("temperature_2m_max")
            // All four arrays must be the same length so that index i in each one refers to the
            // same day.
            require(dates.length() in 2..7 &&
                listOf(codes, lows, highs).all { it.length() == dates.length() })
            val zone = j.getString("timezone")
            // Today is taken in the response's zone, not the device's: 23:30 UTC is already the
            // next day in a UTC+2 zone.
            val today = Instant.ofEpochSecond(now).atZone(ZoneId.of(zone)).toLocalDate()
            val days = List(dates.length()) { i ->
                WeatherDay(LocalDate.parse(dates.getString(i)), codes.getInt(i),
                    lows.getDouble(i), highs.getDouble(i))
            }
            require(days.map { it.date }.distinct().size == days.size)
            // Both today and tomorrow must be present, so a stale or shifted forecast fails here.
            require(days.any { it.date == today } && days.any { it.date == today.plusDays(1) })
            // The observation time has no offset, so it is read as local time in the response's
            // zone.
            val observed = LocalDateTime.parse(current.getString("time"))
                .atZone(ZoneId.of(zone)).toEpochSecond()
            // With now = 100000, observed must lie between 89200 and 103600.
            require(observed <= now + 3_600 && now - 10_800 <= observed)
            // fetched records now rather than the observation time, and is_day counts as daylight
            // only when it is exactly 1.
            return WeatherSnapshot(now, current.getDouble("temperature_2m"),
                current.getInt("weather_code"), current.getInt("is_day") == 1, zone, days)
        }
    }
}
