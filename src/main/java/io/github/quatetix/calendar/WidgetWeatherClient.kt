/*
 * Builds requests to the geocoding and forecast endpoints and maps the replies into WeatherCity
 * and WeatherSnapshot. The network call is supplied through the constructor and defaults to
 * weatherJson.
 */
package io.github.quatetix.calendar

import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

class WidgetWeatherClient(private val fetch: (URL) -> JSONObject = { weatherJson(it) }) {
    fun search(query: String): List<WeatherCity> {
        // Trimmed queries outside 2 to 80 characters throw IllegalArgumentException.
        require(query.trim().length in 2..80)
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val language = URLEncoder.encode(Locale.getDefault().language, "UTF-8")
        val json = fetch(URL("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=6&language=$language&format=json"))
        require(!json.optBoolean("error"))
        // A missing results key yields an empty list, and more than the 6 requested throws. A
        // missing name, coordinate or timezone makes getString or getDouble throw, while a missing
        // country becomes an empty string.
        return json.optJSONArray("results")?.let { results ->
            require(results.length() <= 6)
            results.objects().map {
                WeatherCity(
                    it.getString("name"), it.optString("country"), it.getDouble("latitude"),
                    it.getDouble("longitude"), it.getString("timezone")
                )
            }
        }.orEmpty()
    }

    fun forecast(city: WeatherCity, now: Long): WeatherSnapshot {
        // Temperatures are requested in Celsius, the unit weatherTemperature expects, and parsing
        // of the three-day reply is left to WeatherSnapshot.forecast.
        val url = URL(
            "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${city.latitude}&longitude=${city.longitude}" +
                "&current=temperature_2m,weather_code,is_day" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min" +
                "&timezone=auto&forecast_days=3&temperature_unit=celsius"
        )
        return WeatherSnapshot.forecast(fetch(url), now)
    }
}
