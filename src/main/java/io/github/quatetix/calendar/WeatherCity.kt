/*
 * Holds a saved city and converts it to and from a JSONObject with matching keys. The init block
 * validates the values, so both the constructor and parse throw on a blank name, out-of-range
 * coordinates or an unknown zone.
 */
package io.github.quatetix.calendar

import java.time.ZoneId

import org.json.JSONObject

/** A saved city with its coordinates and time zone. */
data class WeatherCity(
    val name: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val zone: String,
    val deviceLocation: Boolean = false,
    val located: Long = 0L,
) {
    init {
        require(name.isNotBlank() && name.length <= 100 && country.length <= 100)
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        // ZoneId.of throws for an unknown or malformed id, so its result is discarded and the call
        // serves only as a check.
        ZoneId.of(zone)
    }

    fun json() = JSONObject()
        .put("name", name)
        .put("country", country)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("zone", zone)
        .put("deviceLocation", deviceLocation)
        .put("located", located)

    companion object {
        // A missing country, deviceLocation or located falls back to an empty string, false or 0,
        // while a missing name, coordinate or zone throws.
        fun parse(j: JSONObject) = WeatherCity(
            name = j.getString("name"),
            country = j.optString("country"),
            latitude = j.getDouble("latitude"),
            longitude = j.getDouble("longitude"),
            zone = j.getString("zone"),
            deviceLocation = j.optBoolean("deviceLocation"),
            located = j.optLong("located"),
        )
    }
}
