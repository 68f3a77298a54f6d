/*
 * Persists the widget weather state as one JSON file through AtomicFile, and every public entry is
 * synchronized so read-modify-write steps cannot interleave. select starts a new revision for a
 * city and keeps only the unit flag. relocate and complete apply only while the revision they were
 * given still matches, so results for a replaced city are dropped.
 */
package io.github.quatetix.calendar

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

object WidgetWeatherStore {
    private const val MAXIMUM_BYTES = 65_536

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "widget-weather.json"))

    @Synchronized
    fun read(context: Context): WidgetWeatherState {
        val stored = file(context)
        // AtomicFile's .bak backup also counts as stored data because openRead recovers from it.
        // With neither file present, defaults are returned.
        if (!stored.baseFile.exists() && !File("${stored.baseFile.path}.bak").exists()) {
            return WidgetWeatherState()
        }
        val data = stored.openRead().use { it.weatherBytes(MAXIMUM_BYTES) }
        val value = JSONObject(String(data, Charsets.UTF_8))
        // Any other format throws here: select falls back to defaults, while units, relocate and
        // complete propagate the failure.
        require(value.getInt("format") == 1)
        return WidgetWeatherState(
            revision = value.getString("revision"),
            city = value.optJSONObject("city")?.let(WeatherCity::parse),
            fahrenheit = value.getBoolean("fahrenheit"),
            snapshot = value.optJSONObject("snapshot")?.let(WeatherSnapshot::parse),
            error = value.optString("error").take(200)
        )
    }

    private fun write(context: Context, state: WidgetWeatherState) {
        context.filesDir.mkdirs()
        val value = JSONObject()
            .put("format", 1)
            .put("revision", state.revision)
            .put("city", state.city?.json())
            .put("fahrenheit", state.fahrenheit)
            .put("snapshot", state.snapshot?.json())
            .put("error", state.error)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // Keeps every written file within the same limit that read passes when loading.
        require(value.size <= MAXIMUM_BYTES)
        val stored = file(context)
        val output = stored.startWrite()
        try {
            output.write(value)
            stored.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial output, so the previous contents stay readable.
            stored.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun select(context: Context, city: WeatherCity?) {
        // An unreadable or corrupt file still lets a city be chosen; the snapshot and error start
        // empty for the new revision.
        val previous = runCatching { read(context) }.getOrDefault(WidgetWeatherState())
        write(
            context,
            WidgetWeatherState(
                revision = UUID.randomUUID().toString(),
                city = city,
                fahrenheit = previous.fahrenheit
            )
        )
    }

    @Synchronized
    fun units(context: Context, fahrenheit: Boolean) {
        write(context, read(context).copy(fahrenheit = fahrenheit))
    }

    @Synchronized
    fun relocate(context: Context, revision: String, city: WeatherCity): Boolean {
        val value = read(context)
        val current = value.city
        // Returns false for a stale revision or for a city that is not device-location based.
        if (value.revision != revision || current?.deviceLocation != true) return false
        // For example, the same coordinates keep the cached snapshot, while any change in latitude
        // or longitude clears it until complete supplies a new one.
        val moved = current.latitude != city.latitude || current.longitude != city.longitude
        write(
            context,
            value.copy(
                revision = UUID.randomUUID().toString(),
                city = city,
                snapshot = if (moved) null else value.snapshot,
                error = ""
            )
        )
        return true
    }

    @Synchronized
    fun complete(
        context: Context,
        revision: String,
        snapshot: WeatherSnapshot?,
        error: String = ""
    ): Boolean {
        val value = read(context)
        // The revision is not changed, so later completions for the same revision are still
        // accepted. A null snapshot keeps the old one but still replaces the error.
        if (value.city == null || value.revision != revision) return false
        write(
            context,
            value.copy(
                snapshot = snapshot ?: value.snapshot,
                error = error
            )
        )
        return true
    }
}
