/*
 * Fetches JSON from the weather and geocoding services and formats their values for display.
 * weatherJson opens the connection, reads the body through weatherBytes under a 128 KiB cap and
 * parses it. weatherTemperature and weatherDescription turn a Celsius reading and a condition code
 * into short labels.
 */
package io.github.quatetix.calendar

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import kotlin.math.roundToInt

internal fun weatherJson(url: URL): JSONObject {
    // Only HTTPS to the two service hosts is accepted; anything else throws
    // IllegalArgumentException before any connection is made.
    require(url.protocol == "https" && url.host in setOf("api.open-meteo.com", "geocoding-api.open-meteo.com"))
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx response fails the OK check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        require(connection.responseCode == HttpURLConnection.HTTP_OK) {
            "Weather service unavailable (HTTP ${connection.responseCode})"
        }
        return connection.inputStream.use {
            JSONObject(String(it.weatherBytes(128 * 1024), Charsets.UTF_8))
        }
    } finally {
        connection.disconnect()
    }
}

// Reads the whole stream, failing once more than limit bytes arrive.
fun InputStream.weatherBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        // Asking for one byte past the remaining allowance detects overflow: with limit 10 and 10
        // bytes held, the next read returns -1 at end of stream, which succeeds, or 1 byte, which
        // fails.
        val count = read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
        if (count < 0) return output.toByteArray()
        require(count <= limit - output.size()) { "Weather response is too large" }
        output.write(buffer, 0, count)
    }
}

fun weatherTemperature(celsius: Double, fahrenheit: Boolean): String {
    // For example, 21.5°C becomes 70.7, shown as "71°"; roundToInt throws on NaN.
    val value = if (fahrenheit) celsius * 9.0 / 5.0 + 32 else celsius
    return "${value.roundToInt()}°"
}

/**
 * Codes not listed here, including negatives, fall through to the last branch.
 */
fun weatherDescription(code: Int): String = when (code) {
    0 -> "Clear"
    1, 2 -> "Partly cloudy"
    3 -> "Cloudy"
    45, 48 -> "Fog"
    51, 53, 55, 56, 57 -> "Drizzle"
    61, 63, 65, 66, 67, 80, 81, 82 -> "Rain"
    71, 73, 75, 77, 85, 86 -> "Snow"
    95, 96, 99 -> "Thunderstorms"
    else -> "Conditions unavailable"
}
